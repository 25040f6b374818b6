#!/usr/bin/env python3
"""Stand-in licence server for local runs and tests: it refuses every activation.

POST /activate with the form fields phone, code and device_id answers 403 {"activated": false, "message": ...}.
Usage: server.py [port]; port 0 takes a free one. The first line printed is the server's address.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        form = parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode())
        device = form.get("device_id", ["?"])[0]
        body = json.dumps({"activated": False, "message": f"Activation refused for device {device}"}).encode()
        self.send_response(403)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Handler)
print(f"http://127.0.0.1:{server.server_port}", flush=True)
server.serve_forever()
