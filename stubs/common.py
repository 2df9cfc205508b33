"""Helpers shared by the stand-in servers: JSON in and out."""
import http.server, json, urllib.parse


class JsonHandler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        pass

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        if "json" in (self.headers.get("Content-Type") or "") and raw:
            return json.loads(raw)
        if raw:
            return {k: v[0] for k, v in urllib.parse.parse_qs(raw.decode()).items()}
        return {}

    def query(self):
        return {k: v[0] for k, v in urllib.parse.parse_qs(urllib.parse.urlsplit(self.path).query).items()}

    def route(self):
        return urllib.parse.urlsplit(self.path).path

    def send(self, status, data, ctype="application/json"):
        raw = data if isinstance(data, bytes) else (json.dumps(data) if ctype == "application/json" else data).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

# OTPs the backend stand-in issued: otp -> video id. backend.py fills it, platform_api.py checks it
# (both run in the one servers.py process).
ISSUED_OTPS = {}
