"""Stand-in for Safaricom's M-Pesa Daraja API (a billing service): OAuth client-credentials tokens and the
Lipa Na M-Pesa Online STK push. It accepts a push but never reports anything paid."""
import base64, os, secrets
from common import JsonHandler

PORT = 8703
CONSUMER_KEY = os.environ.get("DARAJA_CONSUMER_KEY", "tafa-consumer-key")
CONSUMER_SECRET = os.environ.get("DARAJA_CONSUMER_SECRET", "tafa-consumer-secret")
TOKENS = set()
STK_FIELDS = ("BusinessShortCode", "Password", "Timestamp", "TransactionType", "Amount", "PartyA", "PartyB",
              "PhoneNumber", "CallBackURL", "AccountReference", "TransactionDesc")


class Handler(JsonHandler):
    def do_GET(self):
        if self.route() != "/oauth/v1/generate" or self.query().get("grant_type") != "client_credentials":
            return self.send(404, {"errorMessage": "Resource not found"})
        expected = base64.b64encode(f"{CONSUMER_KEY}:{CONSUMER_SECRET}".encode()).decode()
        if self.headers.get("Authorization") != "Basic " + expected:
            return self.send(400, {"errorCode": "400.008.01", "errorMessage": "Invalid Authentication passed"})
        token = secrets.token_urlsafe(24)
        TOKENS.add(token)
        self.send(200, {"access_token": token, "expires_in": "3599"})

    def do_POST(self):
        if self.route() != "/mpesa/stkpush/v1/processrequest":
            return self.send(404, {"errorMessage": "Resource not found"})
        auth = self.headers.get("Authorization") or ""
        if not auth.startswith("Bearer ") or auth[7:] not in TOKENS:
            return self.send(401, {"errorCode": "404.001.04", "errorMessage": "Invalid Access Token"})
        req = self.body()
        missing = [f for f in STK_FIELDS if not str(req.get(f) or "")]
        if missing:
            return self.send(400, {"errorCode": "400.002.02", "errorMessage": "Bad Request - Invalid " + missing[0]})
        self.send(200, {"MerchantRequestID": "%05d-%08d-1" % (secrets.randbelow(99999), secrets.randbelow(10**8)),
                        "CheckoutRequestID": "ws_CO_" + secrets.token_hex(10),
                        "ResponseCode": "0",
                        "ResponseDescription": "Success. Request accepted for processing",
                        "CustomerMessage": "Success. Request accepted for processing"})
