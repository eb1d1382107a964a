#!/usr/bin/env python3
"""Stand-in for the album's audio host, which can't be had here: serves a short silent WAV file
for every /<name>.wav on localhost, at the port the shipped track URLs name (8642, or argv[1])."""
import io
import sys
import wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def silence(seconds=1, rate=8000):
    buffer = io.BytesIO()
    with wave.open(buffer, "wb") as out:
        out.setnchannels(1)
        out.setsampwidth(1)
        out.setframerate(rate)
        out.writeframes(b"\x80" * (rate * seconds))
    return buffer.getvalue()


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if not self.path.endswith(".wav"):
            self.send_error(404)
            return
        body = silence()
        self.send_response(200)
        self.send_header("Content-Type", "audio/wav")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8642
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
