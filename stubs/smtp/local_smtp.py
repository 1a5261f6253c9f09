#!/usr/bin/python3
# Local SMTP server for the e-mail tests: Debian's aiosmtpd (package python3-aiosmtpd) on a free port
# of 127.0.0.1. It offers STARTTLS with a certificate made at start (openssl, kept as DIR/cert.pem for
# the client to trust), takes AUTH only for the account given on the command line, and keeps every
# message it receives in the maildir DIR (one file per message in DIR/new). Prints "port N" once it
# listens; ends when its standard input closes (its starter ended).
#   usage: local_smtp.py DIR USER PASSWORD
import asyncio
import ssl
import subprocess
import sys
from pathlib import Path

from aiosmtpd.handlers import Mailbox
from aiosmtpd.smtp import SMTP, AuthResult

folder, user, password = Path(sys.argv[1]), sys.argv[2].encode(), sys.argv[3].encode()
mail = Mailbox(folder)  # makes the maildir (DIR/tmp, new, cur)
cert, key = folder / "cert.pem", folder / "key.pem"
subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1", "-subj", "/CN=127.0.0.1",
                "-keyout", str(key), "-out", str(cert)], check=True, capture_output=True)
tls = ssl.create_default_context(ssl.Purpose.CLIENT_AUTH)
tls.load_cert_chain(cert, key)


def login(server, session, envelope, mechanism, auth_data):
    return AuthResult(success=auth_data.login == user and auth_data.password == password, handled=False)


loop = asyncio.new_event_loop()
asyncio.set_event_loop(loop)
server = loop.run_until_complete(loop.create_server(
    lambda: SMTP(mail, hostname="127.0.0.1", tls_context=tls, authenticator=login), "127.0.0.1", 0))
print("port", server.sockets[0].getsockname()[1], flush=True)
loop.add_reader(sys.stdin.fileno(), loop.stop)
loop.run_forever()
