#!/usr/bin/env python3
"""Starts the project's stand-in servers on 127.0.0.1, one port each, and serves until killed.

Each module beside this file that defines `Handler` (an http.server handler) and `PORT` is served:
daraja.py (the M-Pesa Daraja API), and the others the README names.
"""
import http.server, importlib, os, sys, threading

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)


class Server(http.server.ThreadingHTTPServer):
    daemon_threads = True
    allow_reuse_address = True


def main():
    servers = []
    for name in ("backend", "platform_api", "daraja"):
        if not os.path.exists(os.path.join(HERE, name + ".py")):
            continue
        mod = importlib.import_module(name)
        port = int(os.environ.get(name.upper() + "_PORT", mod.PORT))
        srv = Server(("127.0.0.1", port), mod.Handler)
        threading.Thread(target=srv.serve_forever, daemon=True).start()
        servers.append(srv)
        print(f"{name} on http://127.0.0.1:{port}/", flush=True)
    threading.Event().wait()


if __name__ == "__main__":
    main()
