"""Stand-in for the Tafa app's backend: users (sign up, log in, profile), counties, forms, subjects, topics, units and
their videos, prices, M-Pesa checkout (the STK push goes to the Daraja stand-in) with invoices, and playback OTPs,
from backend_data.json. An invoice is paid only when a test's own call marks it so: POST /test/invoices/paid, the
customer on that phone accepts its next M-Pesa prompt, so the invoice of that prompt is paid."""
import base64, datetime, json, os, re, secrets, threading, urllib.request
import common
from common import JsonHandler

PORT = 8701
HERE = os.path.dirname(os.path.abspath(__file__))
DARAJA = os.environ.get("DARAJA_URL", "http://127.0.0.1:%s" % os.environ.get("DARAJA_PORT", "8703"))
SHORTCODE, PASSKEY = "174379", "bfb279f9aa9bdbcf158e97dd71a467cd2e0c893059b10f78e6b72ada1ed2c919"
with open(os.path.join(HERE, "backend_data.json")) as f:
    DATA = json.load(f)
BY_ID = {kind: {x["id"]: x for x in DATA[kind]} for kind in ("forms", "subjects", "topics", "units", "videos")}
USERS = {u["id"]: dict(u) for u in DATA["users"]}
TOKENS, INVOICES, PAID = {}, {}, set()   # token -> user id; invoice id -> invoice; (user, kind, item id)
ACCEPTING = set()                        # phones (254...) whose customer accepts the next prompt (tests only)
LOCK = threading.Lock()
PHONE = re.compile(r"^(?:\+?254|0)?([17]\d{8})$")
PAGE = """<html><body><h2>Reset your Tafa password</h2><form method="post">
<input name="email" placeholder="Email"><button>Send reset link</button></form></body></html>"""


def unit_paid(user, unit):
    topic = BY_ID["topics"][unit["topic"]]
    subject = BY_ID["subjects"][topic["subject"]]
    return subject["free"] or bool({(user, "subject", subject["id"]), (user, "topic", topic["id"]),
                                    (user, "unit", unit["id"])} & PAID)


def may_watch(user, video_id):
    return any(video_id in u["videos"] and unit_paid(user, u) for u in DATA["units"])


def stk_push(phone, amount, reference):
    """Starts the M-Pesa prompt on the customer's phone through Daraja; True when Daraja accepted it."""
    key = base64.b64encode(("%s:%s" % (os.environ.get("DARAJA_CONSUMER_KEY", "tafa-consumer-key"),
                                       os.environ.get("DARAJA_CONSUMER_SECRET", "tafa-consumer-secret"))).encode())
    try:
        req = urllib.request.Request(DARAJA + "/oauth/v1/generate?grant_type=client_credentials",
                                     headers={"Authorization": "Basic " + key.decode()})
        token = json.load(urllib.request.urlopen(req, timeout=10))["access_token"]
        stamp = datetime.datetime.now().strftime("%Y%m%d%H%M%S")
        body = {"BusinessShortCode": SHORTCODE, "Password": base64.b64encode((SHORTCODE + PASSKEY + stamp).encode()).decode(),
                "Timestamp": stamp, "TransactionType": "CustomerPayBillOnline", "Amount": str(amount), "PartyA": phone,
                "PartyB": SHORTCODE, "PhoneNumber": phone, "CallBackURL": "http://127.0.0.1:%d/api/mpesa/callback/" % PORT,
                "AccountReference": "Tafa", "TransactionDesc": reference}
        req = urllib.request.Request(DARAJA + "/mpesa/stkpush/v1/processrequest", data=json.dumps(body).encode(),
                                     headers={"Authorization": "Bearer " + token, "Content-Type": "application/json"})
        return json.load(urllib.request.urlopen(req, timeout=10)).get("ResponseCode") == "0"
    except OSError:
        return False


class Handler(JsonHandler):
    def user(self):
        auth = self.headers.get("Authorization") or ""
        return TOKENS.get(auth[6:]) if auth.startswith("Token ") else None

    def refuse(self, status, message):
        self.send(status, {"message": message})

    def do_GET(self):
        path, q, user = self.route(), self.query(), self.user()
        if path == "/password/reset/":
            return self.send(200, PAGE, "text/html")
        if path == "/api/counties/":
            return self.send(200, {"details": [{"name": c} for c in DATA["counties"]]})
        if path == "/api/forms/":
            return self.send(200, DATA["forms"])
        if path == "/api/subjects/":
            form = q.get("form", "")
            found = [s for s in DATA["subjects"] if (s["form"] == form if form else s["free"])]
            return self.send(200, {"details": [{"id": s["id"], "name": s["name"], "form": BY_ID["forms"][s["form"]]}
                                               for s in found]})
        if path == "/api/videos/trending/":
            return self.send(200, [dict(BY_ID["videos"][v], videoid=v) for v in DATA["trending"]])
        if path == "/api/subjects/plan/":
            s = BY_ID["subjects"].get(q.get("subject"))
            if not s:
                return self.refuse(404, "No plan for this subject")
            return self.send(200, {"amount": s["amount"], "period": s["period"], "subject": s["id"]})
        m = re.fullmatch(r"/api/invoices/([\w-]+)/status/", path)
        if m:
            with LOCK:
                inv = INVOICES.get(m.group(1))
                if not inv:
                    return self.refuse(404, "No such invoice")
                if inv["status"] != "PAID":
                    inv["status"] = "CANCELLED"
                    return self.send(400, {"details": {"invoice": inv["id"], "status": inv["status"]},
                                           "message": "Payment Cancelled"})
            return self.send(200, {"details": {"invoice": inv["id"], "status": "PAID"}})
        if user is None:
            return self.refuse(401, "Please log in again")
        if path == "/api/profile/":
            u = USERS[user]
            return self.send(200, {"details": {"account_status": "active", "county": u["county"],
                                               "date_created": u["date_created"], "id": u["id"],
                                               "name": u["first_name"] + " " + u["last_name"], "phone": u["phone"],
                                               "school": u["school"], "username": u["email"]}})
        if path == "/api/transactions/":
            return self.send(200, {"details": [
                {"id": i["id"], "status": i["status"], "transaction_date": i["date"], "units": i["units"]}
                for i in INVOICES.values() if i["user"] == user]})
        if path == "/api/topics/":
            s = BY_ID["subjects"].get(q.get("subject"))
            topics = [t for t in DATA["topics"] if s and s["form"] == q.get("form") and t["subject"] == s["id"]]
            return self.send(200, [{"id": t["id"], "name": t["name"], "amount": t["amount"], "units": [
                {"amount": u["amount"], "period": u["period"],
                 "unit": {"id": u["id"], "name": u["name"], "paid": unit_paid(user, u)}}
                for u in DATA["units"] if u["topic"] == t["id"]]} for t in topics])
        if path == "/api/subjects/subscription/":
            s = BY_ID["subjects"].get(q.get("subject"))
            subscribed = s and (s["free"] or (user, "subject", s["id"]) in PAID)
            return self.send(200, {"details": "PAID" if subscribed else "UNPAID"})
        m = re.fullmatch(r"/api/units/([\w-]+)/videos/", path)
        if m:
            unit = BY_ID["units"].get(m.group(1))
            if not unit:
                return self.refuse(404, "No such unit")
            if not unit_paid(user, unit):
                return self.refuse(403, "Pay for this unit to watch its videos")
            return self.send(200, {"details": [{"id": v, "label": BY_ID["videos"][v]["label"], "videoid": v}
                                               for v in unit["videos"]]})
        self.refuse(404, "Not found")

    def do_POST(self):
        path, req = self.route(), self.body()
        if path == "/password/reset/":
            known = any(u["email"] == req.get("email") for u in USERS.values())
            return self.send(200 if known else 404, "<html><body>%s</body></html>" % (
                "A reset link was sent to your email" if known else "No account uses this email"), "text/html")
        if path == "/api/login/":
            u = next((u for u in USERS.values() if u["email"] == req.get("email")), None)
            if not u or u["password"] != req.get("password"):
                return self.refuse(400, "Invalid email or password")
            token = secrets.token_hex(20)
            TOKENS[token] = u["id"]
            return self.send(200, {"details": {"token": token, "user": {
                "account_status": "active", "id": u["id"], "name": u["first_name"] + " " + u["last_name"],
                "username": u["email"]}}})
        if path == "/api/register/":
            fields = ("email", "first_name", "last_name", "phone", "password", "county", "school")
            if any(not str(req.get(f) or "").strip() for f in fields):
                return self.refuse(400, "All fields are required")
            if req["password"] != req.get("confirm_password"):
                return self.refuse(400, "Passwords do not match")
            if req["county"] not in DATA["counties"]:
                return self.refuse(400, "Unknown county")
            with LOCK:
                if any(u["email"] == req["email"] for u in USERS.values()):
                    return self.refuse(400, "A user with this email already exists")
                uid = "usr-%d" % (len(USERS) + 1)
                USERS[uid] = dict({f: req[f] for f in fields}, id=uid, code=req.get("code", ""),
                                  date_created=datetime.date.today().isoformat())
            return self.send(201, {"details": {"account_status": "active", "id": uid,
                                               "name": req["first_name"] + " " + req["last_name"], "username": req["email"]}})
        m = re.fullmatch(r"/api/checkout/(subject|topic|unit)/", path)
        if m:
            return self.checkout(m.group(1), req)
        m = re.fullmatch(r"/api/videos/([\w-]+)/otp/", path)
        if m:
            user, video = self.user(), m.group(1)
            if user is None:
                return self.refuse(401, "Please log in again")
            if video not in BY_ID["videos"]:
                return self.refuse(404, "No such video")
            if not may_watch(user, video):
                return self.refuse(403, "Pay for this video's unit to watch it")
            otp = secrets.token_hex(16)
            common.ISSUED_OTPS[otp] = video
            return self.send(200, {"otp": otp, "playbackInfo": base64.b64encode(
                json.dumps({"videoId": video}).encode()).decode()})
        if path == "/test/invoices/paid":   # called by tests only: the customer will accept the next prompt
            phone = PHONE.match(str(req.get("phone_number") or ""))
            if not phone:
                return self.refuse(400, "Enter a valid M-Pesa phone number")
            with LOCK:
                ACCEPTING.add("254" + phone.group(1))
            return self.send(200, {"accepting": "254" + phone.group(1)})
        self.refuse(404, "Not found")

    def checkout(self, kind, req):
        item = BY_ID[kind + "s"].get(req.get(kind))
        phone = PHONE.match(str(req.get("phone_number") or "").replace(" ", ""))
        if req.get("user") not in USERS:
            return self.refuse(400, "Unknown user")
        if not item:
            return self.refuse(400, "Nothing to pay for")
        if not phone:
            return self.refuse(400, "Enter a valid M-Pesa phone number")
        try:
            amount = int(req.get("amount"))
        except (TypeError, ValueError):
            amount = 0
        if amount < float(item["amount"]):
            return self.refuse(400, "The amount is less than the price of %s" % item["name"])
        units = [u["name"] for u in DATA["units"] if u["id"] == item["id"] or u["topic"] == item["id"]
                 or BY_ID["topics"][u["topic"]]["subject"] == item["id"]]
        if not stk_push("254" + phone.group(1), amount, item["name"]):
            return self.refuse(502, "M-Pesa could not be reached, try again")
        with LOCK:
            inv = {"id": "INV-" + secrets.token_hex(6).upper(), "user": req["user"], "kind": kind, "item": item["id"],
                   "phone": req["phone_number"], "amount": amount, "status": "PENDING", "units": units,
                   "date": datetime.datetime.now().strftime("%Y-%m-%d %H:%M")}
            INVOICES[inv["id"]] = inv
            if "254" + phone.group(1) in ACCEPTING:   # the customer accepted the prompt: the invoice is paid
                ACCEPTING.discard("254" + phone.group(1))
                inv["status"] = "PAID"
                PAID.add((inv["user"], kind, item["id"]))
        self.send(201, {"details": {"invoice": inv["id"], "status": inv["status"]}})
