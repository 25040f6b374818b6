#!/usr/bin/env python3
"""Stand-in video service for local runs and tests, all of whose data is made here.

Serves each video's data (videos/<id>.json), subtitles in timed-text XML (subs/) and PCM WAV audio, a 440 Hz tone
made on request at /audio/<seconds>s-<sample rate>.wav (16-bit mono, so the bitrate is 16 x the sample rate).
Usage: server.py [port]; port 0 takes a free one. The first line printed is the server's address.
"""
import math
import os
import re
import struct
import sys
from functools import partial
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer


class Handler(SimpleHTTPRequestHandler):
    def do_GET(self):
        audio = re.fullmatch(r"/audio/(\d+)s-(\d+)\.wav", self.path)
        if not audio:
            return super().do_GET()
        seconds, rate = map(int, audio.groups())
        samples = seconds * rate * 2
        head = b"RIFF" + struct.pack("<I", 36 + samples) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate * 2, 2, 16)
        head += b"data" + struct.pack("<I", samples)
        one_second = b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * 440 * i / rate))) for i in range(rate))
        size = len(head) + samples
        # A range request ("bytes=<start>-") gets the rest of the file from start, as ExoPlayer asks when it seeks.
        start = int((re.fullmatch(r"bytes=(\d+)-", self.headers.get("Range", "")) or [0, 0])[1])
        self.send_response(206 if start else 200)
        self.send_header("Content-Type", "audio/wav")
        self.send_header("Content-Length", str(size - start))
        if start:
            self.send_header("Content-Range", f"bytes {start}-{size - 1}/{size}")
        self.end_headers()
        offset = start
        try:
            if offset < len(head):
                self.wfile.write(head[offset:])
                offset = len(head)
            while offset < size:
                chunk = one_second[(offset - len(head)) % len(one_second):][:size - offset]
                self.wfile.write(chunk)
                offset += len(chunk)
        except ConnectionError:
            pass

    def log_message(self, *args):
        pass


handler = partial(Handler, directory=os.path.dirname(os.path.abspath(__file__)))
server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8766), handler)
print(f"http://127.0.0.1:{server.server_port}", flush=True)
server.serve_forever()
