#!/usr/bin/env python3
# Stand-in for the cloud's folder share API (OCS files_sharing v1) of the local cloud: POST makes a public link share
# (shareType 3, optional expireDate) of an existing WebDAV folder, GET ?path= answers statuscode 100 only while that
# path is shared; /s/<token>[/<file>] shows a shared folder or one of its files.
import fcntl, html, json, os, secrets, sys, urllib.parse
from datetime import date

ROOT = os.environ.get("COSMOS_CLOUD", "/tmp/cosmos-cloud")
WEBDAV, STORE = os.path.join(ROOT, "webdav"), os.path.join(ROOT, "data", "shares.json")


def load():
    try:
        with open(STORE) as f:
            return json.load(f)
    except (OSError, ValueError):
        return {}


def ocs(code, message="", data=""):
    status = "ok" if code == 100 else "failure"
    sys.stdout.write("Content-Type: text/xml; charset=utf-8\n\n<?xml version=\"1.0\"?>\n<ocs><meta><status>%s</status>"
                     "<statuscode>%d</statuscode><message>%s</message></meta><data>%s</data></ocs>\n"
                     % (status, code, html.escape(message), data))


def share_xml(s):
    return "".join("<%s>%s</%s>" % (k, html.escape(str(v)), k) for k, v in s.items())


def live(s):
    return not s.get("expiration") or s["expiration"] >= date.today().isoformat()


def folder(path):
    full = os.path.realpath(os.path.join(WEBDAV, path))
    return full if full.startswith(os.path.realpath(WEBDAV)) else None


def public(token_path):
    parts = token_path.strip("/").split("/", 1)
    s = next((s for s in load().values() if s["token"] == parts[0] and live(s)), None)
    target = folder(os.path.join(s["path"].strip("/"), parts[1])) if s and len(parts) > 1 else (folder(s["path"].strip("/")) if s else None)
    if not target or not os.path.exists(target):
        sys.stdout.write("Status: 404 Not Found\nContent-Type: text/plain\n\nNot found\n")
    elif os.path.isdir(target):
        items = "".join('<li><a href="/s/%s/%s">%s</a></li>' % (parts[0], urllib.parse.quote(n), html.escape(n))
                        for n in sorted(os.listdir(target)) if os.path.isfile(os.path.join(target, n)))
        sys.stdout.write("Content-Type: text/html; charset=utf-8\n\n<html><body><h1>%s</h1><ul>%s</ul></body></html>\n"
                         % (html.escape(s["path"]), items))
    else:
        sys.stdout.write("Content-Type: application/octet-stream\nContent-Length: %d\n\n" % os.path.getsize(target))
        sys.stdout.flush()
        with open(target, "rb") as f:
            sys.stdout.buffer.write(f.read())


def main():
    if os.environ.get("REQUEST_URI", "").startswith("/s/"):
        return public(os.environ.get("PATH_INFO", ""))
    method = os.environ.get("REQUEST_METHOD", "GET")
    query = urllib.parse.parse_qs(os.environ.get("QUERY_STRING", ""))
    if method == "POST":
        query.update(urllib.parse.parse_qs(sys.stdin.read(int(os.environ.get("CONTENT_LENGTH") or 0))))
    path = "/" + query.get("path", [""])[0].strip("/")
    lock = open(STORE + ".lock", "w")
    fcntl.flock(lock, fcntl.LOCK_EX)
    shares = load()
    if method == "GET":
        s = shares.get(path)
        return ocs(100, data="<element>%s</element>" % share_xml(s)) if s and live(s) else ocs(404, "Wrong path, file/folder doesn't exist")
    if query.get("shareType", [""])[0] != "3":
        return ocs(400, "Only public link shares are supported")
    target = folder(path.strip("/"))
    if path == "/" or not target or not os.path.isdir(target):
        return ocs(404, "Wrong path, file/folder doesn't exist")
    expire = query.get("expireDate", [""])[0]
    if expire:
        try:
            if date.fromisoformat(expire) < date.today():
                return ocs(400, "Expiration date is in the past")
        except ValueError:
            return ocs(400, "Invalid date, date format must be YYYY-MM-DD")
    old = shares.get(path)
    token = old["token"] if old else secrets.token_hex(8)
    s = {"id": old["id"] if old else len(shares) + 1, "share_type": 3, "path": path, "token": token,
         "expiration": expire, "url": "https://%s/s/%s" % (os.environ.get("HTTP_HOST", "localhost"), token)}
    shares[path] = s
    with open(STORE, "w") as f:
        json.dump(shares, f)
    ocs(100, data=share_xml(s))


main()
