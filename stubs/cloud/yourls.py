#!/usr/bin/env python3
# Stand-in for the link shortener (YOURLS API) of the local cloud: action=shorturl&url=... answers
# {"shorturl": "https://shortlink.example/<keyword>"} and keeps the mapping; GET /<keyword> redirects to the long url.
import fcntl, json, os, secrets, sys, urllib.parse

STORE = os.path.join(os.environ.get("COSMOS_CLOUD", "/tmp/cosmos-cloud"), "data", "links.json")


def answer(obj, status="200 OK"):
    sys.stdout.write("Status: %s\nContent-Type: application/json\n\n%s\n" % (status, json.dumps(obj)))


def main():
    lock = open(STORE + ".lock", "w")
    fcntl.flock(lock, fcntl.LOCK_EX)
    try:
        with open(STORE) as f:
            links = json.load(f)
    except (OSError, ValueError):
        links = {}
    keyword = os.environ.get("PATH_INFO", "").strip("/")
    if keyword and keyword != "yourls-api.php":
        if keyword in links:
            sys.stdout.write("Status: 301 Moved Permanently\nLocation: %s\n\n" % links[keyword])
        else:
            sys.stdout.write("Status: 404 Not Found\nContent-Type: text/plain\n\nNot found\n")
        return
    query = urllib.parse.parse_qs(os.environ.get("QUERY_STRING", ""))
    if os.environ.get("REQUEST_METHOD") == "POST":
        query.update(urllib.parse.parse_qs(sys.stdin.read(int(os.environ.get("CONTENT_LENGTH") or 0))))
    if query.get("action", [""])[0] != "shorturl":
        return answer({"status": "fail", "message": "Unknown or missing action"}, "400 Bad Request")
    url = query.get("url", [""])[0]
    if not url.startswith(("http://", "https://")):
        return answer({"status": "fail", "code": "error:nourl", "message": "Missing or malformed URL"}, "400 Bad Request")
    keyword = next((k for k, v in links.items() if v == url), None)
    if not keyword:
        keyword = secrets.token_urlsafe(5).replace("-", "a").replace("_", "b")
        links[keyword] = url
        with open(STORE, "w") as f:
            json.dump(links, f)
    answer({"status": "success", "url": {"keyword": keyword, "url": url},
            "shorturl": "https://shortlink.example/" + keyword})


main()
