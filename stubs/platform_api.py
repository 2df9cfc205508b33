"""Stand-in for the aegis SDK's video platform: video meta, the placeholder clip's DASH/HLS media, the Widevine licence
server, the analytics sessions, the feedback reports and the trick-play clips. A licence is granted only for an OTP
that the backend issued for that video, to a key request of the CDM stand-in (stubs/robolectric)."""
import base64, binascii, hashlib, json, os, secrets, threading, time
from common import JsonHandler, ISSUED_OTPS

PORT = 8702
MEDIA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "media")
CLIP = json.load(open(os.path.join(MEDIA, "keys.json")))
VIDEOS = {
    "vid-free-1": ("Introduction to Photosynthesis", "Biology, Form 1: how green plants make their food."),
    "vid-free-2": ("Algebraic Expressions", "Mathematics, Form 1: terms, like terms and simplifying."),
    "vid-paid-1": ("Chemical Bonding", "Chemistry, Form 2: ionic and covalent bonds."),
    "vid-paid-2": ("Newton's Laws of Motion", "Physics, Form 2: force, mass and acceleration."),
    "vid-paid-3": ("Angles in a Circle", "Mathematics, Form 3: angles subtended by an arc."),
    "vid-hlse-1": ("Reading Maps", "Geography, Form 1: scale, direction and grid references."),
    "vid-empty": ("Coming Soon", "This lesson has no media yet."),
}
HLSE, EMPTY = "vid-hlse-1", "vid-empty"   # the one HLS-only video; the one whose manifest has no tracks
CHAPTERS = [("Introduction", "0"), ("Photosynthesis", "3"), ("Summary", "6")]
OFFLINE_SECONDS = 30 * 24 * 3600
CHUNK = 8192
TYPES = {".mpd": "application/dash+xml", ".mp4": "video/mp4", ".vtt": "text/vtt", ".png": "image/png",
         ".m3u8": "application/vnd.apple.mpegurl", ".ts": "video/mp2t"}
SESSIONS, REPORTS, REVERIFY = {}, [], set()
LOCK = threading.Lock()


class LicenseError(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code = status, code


def b64decode(text):
    text = "".join(text.split()).replace("-", "+").replace("_", "/")
    return base64.b64decode(text + "=" * (-len(text) % 4), validate=True)


def meta(video_id, base, player_id):
    title, description = VIDEOS[video_id]
    media = "%s/media/%s/" % (base, video_id)
    own = media + video_id + "_"   # each video's poster and captions under names of their own, as the SDK stores them
    out = {"id": video_id, "title": title, "description": description, "duration": CLIP["duration"],
           "posters": [{"url": own + "poster.png", "width": 160, "height": 90}],
           "captions": [{"url": own + "captions_en.vtt", "lang": "en", "label": "English", "isDefault": True,
                         "captionName": "English"},
                        {"url": own + "captions_sw.vtt", "lang": "sw", "label": "Kiswahili", "isDefault": False,
                         "captionName": "Kiswahili"}],
           "chapters": [{"title": t, "startTime": s} for t, s in CHAPTERS]}
    if video_id == HLSE:
        out.update(tech=["hlse"], hlse={"manifest": media + "hls/master.m3u8"})
    else:
        out.update(tech=["dash"], dash={"manifest": media + "manifest.mpd", "licenseServers": {
            "com.widevine.alpha": base + "/api/license/wv/:authToken"}})
    if player_id:
        out["playerConfig"] = {"id": player_id, "options": {}}
    return out


def check_viewer(otp, playback_info, attestation=None):
    """The video an issued OTP opens; refuses an OTP not issued for the playbackInfo's video."""
    if not otp:
        raise LicenseError(400, 4010, "otp or signature null")
    if not playback_info:
        raise LicenseError(400, 4015, "playback info null")
    try:
        video_id = json.loads(b64decode(playback_info))["videoId"]
    except (ValueError, KeyError, TypeError, AttributeError, binascii.Error):
        raise LicenseError(400, 4016, "playback info in bad format")
    if otp not in ISSUED_OTPS:
        raise LicenseError(403, 4011, "invalid otp or signature")
    if ISSUED_OTPS[otp] != video_id or video_id not in VIDEOS:
        raise LicenseError(403, 4017, "playback info invalid")
    if attestation is not None and attestation not in REVERIFY:
        try:
            statement = json.loads(b64decode(attestation.split(".")[1]))
            nonce = b64decode(statement["nonce"])
        except (ValueError, KeyError, IndexError, TypeError, AttributeError, binascii.Error):
            raise LicenseError(403, 2036, "device attestation rejected")
        if not (nonce.startswith(otp.encode()) and statement.get("ctsProfileMatch")
                and statement.get("basicIntegrity")):
            raise LicenseError(403, 2036, "device attestation rejected")
    return video_id


def license_for(video_id, key_request):
    """The CDM stand-in's licence (JSON bytes) answering its key request (JSON bytes) for the video's keys."""
    try:
        request = json.loads(key_request)
        kind, nonce, kids = request["type"], request["nonce"], request["kids"]
    except (ValueError, KeyError, TypeError):
        raise LicenseError(400, 2005, "key request failed, illegal request")
    if kind not in ("streaming", "offline", "release") or not kids or video_id in (HLSE, EMPTY) or \
            any(kid not in CLIP["keys"] for kid in kids):
        raise LicenseError(400, 2005, "key request failed, illegal request")
    response = {"type": kind, "nonce": nonce}
    if kind == "release":
        response["keySetId"] = request.get("keySetId")
    else:
        duration = OFFLINE_SECONDS if kind == "offline" else 24 * 3600
        response.update(keys=[{"kid": kid, "key": CLIP["keys"][kid]} for kid in kids],
                        licenseDurationSec=duration, playbackDurationSec=duration)
    return json.dumps(response).encode()


def viewer_tags(otp, video_id, kind):
    """The licence reply's watermark (annotationCode: base64 of the WatermarkSpec JSON array) and analytics tags."""
    viewer = "viewer-" + hashlib.sha256(otp.encode()).hexdigest()[:8]
    watermark = [{"type": "rtext", "text": "Tafa " + viewer, "color": "0xFFFFFF", "alpha": 0.6, "size": 14,
                  "interval": 5000, "skip": 2000, "x": "10%", "y": "85%"}]
    return {"annotationCode": base64.b64encode(json.dumps(watermark).encode()).decode(),
            "tags": json.dumps({"userId": viewer, "tags": [video_id, kind]})}


def apply_patch(doc, op):
    """JSON Patch (RFC 6902) add/replace; a missing parent object on the path is created."""
    parts = [p.replace("~1", "/").replace("~0", "~") for p in op["path"].split("/")[1:]]
    parent = doc
    for part in parts[:-1]:
        parent = parent[int(part)] if isinstance(parent, list) else parent.setdefault(part, {})
    last = parts[-1]
    if not isinstance(parent, list):
        parent[last] = op["value"]
    elif last == "-":
        parent.append(op["value"])
    elif op["op"] == "add":
        parent.insert(int(last), op["value"])
    else:
        parent[int(last)] = op["value"]


class Handler(JsonHandler):
    def base(self):
        return "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % PORT)

    def do_HEAD(self):
        self.do_GET(head=True)

    def do_GET(self, head=False):
        path, parts = self.route(), self.route().strip("/").split("/")
        if path.startswith("/api/meta/") and len(parts) in (3, 5):
            if parts[2] not in VIDEOS:
                return self.send(404, {"message": "video not found"})
            return self.send(200, meta(parts[2], self.base(), parts[4] if len(parts) == 5 else None))
        if parts[0] == "media" and len(parts) >= 3 and parts[1] in VIDEOS:
            return self.media(parts[1], "/".join(parts[2:]), head)
        if parts[0] in ("previews", "trickplay") and len(parts) == 2 and parts[1].endswith(".mp4"):
            return self.file(os.path.join(MEDIA, "trickplay.mp4"), head)
        if path == "/api/v2/":  # read back by tests: the sessions of a playback's OTP, with their updates applied
            otp = self.query().get("otp")
            with LOCK:
                return self.send(200, {"sessions": [s for s in SESSIONS.values()
                                                    if s["session"].get("embedInfo", {}).get("otp") == otp]})
        if path == "/api/playback/report":  # read back by tests
            with LOCK:
                return self.send(200, {"reports": REPORTS})
        self.send(404, {"message": "not found"})

    def media(self, video_id, name, head):
        name = name[len(video_id) + 1:] if name.startswith(video_id + "_") else name
        if ".." in name.split("/") or name in ("empty.mpd", "keys.json", "make_media.py"):
            return self.send(404, {"message": "not found"})
        if name == "manifest.mpd" and video_id != HLSE:
            return self.file(os.path.join(MEDIA, "empty.mpd" if video_id == EMPTY else name), head)
        if name.startswith("hls/"):
            if video_id != HLSE:
                return self.send(404, {"message": "not found"})
            otp = self.query().get("otp", "")
            if name == "hls/key":
                if ISSUED_OTPS.get(otp) != video_id:
                    return self.refuse(LicenseError(403, 4011, "invalid otp or signature"))
                return self.send(200, bytes.fromhex(CLIP["hls"]), "application/octet-stream")
            if name.endswith(".m3u8"):
                text = open(os.path.join(MEDIA, name)).read()
                suffix = "?otp=" + otp if otp else ""
                text = text.replace('URI="key"', 'URI="key%s"' % suffix).replace(".m3u8\n", ".m3u8%s\n" % suffix)
                return self.send(200, text, TYPES[".m3u8"])
        elif "/" in name or name == "manifest.mpd":
            return self.send(404, {"message": "not found"})
        self.file(os.path.join(MEDIA, name), head)

    def file(self, path, head=False):
        if not os.path.isfile(path):
            return self.send(404, {"message": "not found"})
        data = open(path, "rb").read()
        ctype = TYPES.get(os.path.splitext(path)[1], "application/octet-stream")
        status, rng = 200, self.headers.get("Range")
        if rng and rng.startswith("bytes="):
            start, _, end = rng[6:].partition("-")
            start, end = int(start or 0), min(int(end) if end else len(data) - 1, len(data) - 1)
            total, data, status = len(data), data[start:end + 1], 206
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Accept-Ranges", "bytes")
        if status == 206:
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, total))
        self.end_headers()
        for i in range(0, 0 if head else len(data), CHUNK):   # at a mobile network's pace: downloads show progress
            self.wfile.write(data[i:i + CHUNK])
            time.sleep(0.05)

    def raw_body(self):
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n else b""

    def do_PUT(self):
        if self.route() != "/api/v2/":
            return self.send(404, {"message": "not found"})
        try:
            doc = json.loads(self.raw_body())
        except ValueError:
            return self.send(400, {"message": "bad session"})
        session_id = secrets.token_hex(12)
        with LOCK:
            SESSIONS[session_id] = {"id": session_id, "type": self.headers.get("Session-Type") or "playback",
                                    "session": doc, "updates": 0}
        self.send(200, {"session": session_id})

    def do_POST(self):
        path, parts = self.route(), self.route().strip("/").split("/")
        if path == "/api/license":
            return self.license_json()
        if parts[:3] == ["api", "license", "wv"] and len(parts) == 4:
            return self.license_raw(parts[3])
        if parts[:3] == ["api", "v2", "update"] and len(parts) == 4:
            return self.update_session(parts[3])
        if path == "/api/playback/report":
            try:
                report = json.loads(self.raw_body())
                entry = {"videoID": report["videoID"], "trackingInfo": report["trackingInfo"],
                         "category": report["report"]["category"], "problem": report["report"]["problem"]}
            except (ValueError, KeyError, TypeError):
                return self.send(400, {"message": "bad report"})
            with LOCK:
                REPORTS.append(entry)
            return self.send(201, {"id": len(REPORTS)})
        self.send(404, {"message": "not found"})

    def update_session(self, session_id):
        with LOCK:
            session = SESSIONS.get(session_id)
            if session is None:
                return self.send(404, {"message": "no such session"})
            try:
                for op in json.loads(self.raw_body()):
                    apply_patch(session["session"], op)
            except (ValueError, KeyError, IndexError, TypeError, AttributeError):
                return self.send(400, {"message": "bad patch"})
            session["updates"] += 1
        self.send(200, {"session": session_id})

    def license_json(self):
        """Body: base64 of {otp, playbackInfo, tech, href?, licenseRequest, attestationStmt?} (buildLicenseRequest)."""
        try:
            try:
                body = json.loads(b64decode(self.raw_body().decode()))
                key_request = b64decode(body["licenseRequest"])
            except (ValueError, KeyError, TypeError, AttributeError, binascii.Error):
                raise LicenseError(400, 2005, "key request failed, illegal request")
            attestation = body.get("attestationStmt")
            video_id = check_viewer(body.get("otp"), body.get("playbackInfo"), attestation)
            licence = license_for(video_id, key_request)
        except LicenseError as e:
            return self.refuse(e)
        kind = json.loads(licence)["type"]
        reply = viewer_tags(body["otp"], video_id, kind)
        reply["license"] = base64.b64encode(licence).decode()
        if attestation is not None:
            token = secrets.token_urlsafe(24)
            REVERIFY.add(token)
            reply["reVerifyString"] = token
        self.send(200, reply)

    def license_raw(self, token):
        """Body: the CDM's key request itself; the URL's token is base64url of {otp, playbackInfo}. Replies the licence."""
        try:
            try:
                auth = json.loads(b64decode(token))
                auth.get("otp")
            except (ValueError, AttributeError, binascii.Error):
                raise LicenseError(403, 4011, "invalid otp or signature")
            video_id = check_viewer(auth.get("otp"), auth.get("playbackInfo"))
            licence = license_for(video_id, self.raw_body())
        except LicenseError as e:
            return self.refuse(e)
        self.send(200, licence, "application/octet-stream")

    def refuse(self, error):
        self.send(error.status, {"errorCode": error.code, "subErrorCode": error.status, "errorMessage": str(error)})
