#!/usr/bin/env python3
"""Stand-in for the company's server (mobile_new.php?action=... and its /data/... files), used by
the tests and the start command. Every reply is computed from the SQLite data it stores
(schema.sql + seed.sql beside this file) and from the request.

    python3 stubs/server/server.py [--port 8443] [--db PATH] [--data DIR]

Adding an action: write `def action_NAME(db, p, body)` (db: sqlite3 connection, committed after
the call; p: query parameters; body: the parsed form body, see Body) returning a dict/list (sent as
JSON) or a str/bytes (sent as is), here or in an actions_<module>.py beside this file.
"""
import argparse
import datetime
import importlib
import json
import mimetypes
import os
import re
import sqlite3
import ssl
import sys
import tempfile
import traceback
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
DB_PATH = None
DATA_DIR = None


# ---------------------------------------------------------------- request parsing

def parse_form(text, plus=False, tilde=True):
    """The app's query/form encoding: "&k=v&k2=v2", values not URL-encoded, spaces sent as "~".
    plus=True also turns "+" into a space (URLEncoder bodies: FileCentral, AcceptPNA)."""
    unquote = urllib.parse.unquote_plus if plus else urllib.parse.unquote
    out = {}
    for part in text.split("&"):
        if not part:
            continue
        key, _, value = part.partition("=")
        key, value = unquote(key), unquote(value)
        out[key.replace("~", " ") if tilde else key] = value.replace("~", " ") if tilde else value
    return out


class Body(dict):
    """The request body parsed as a form (empty for multipart); .raw is the body as received,
    .content_type its header. multipart_parts(body) splits an upload."""
    raw = b""
    content_type = ""

    @property
    def text(self):
        return self.raw.decode("utf-8", "replace")


def multipart_parts(body):
    """[(name, filename, bytes)] of a multipart/form-data body (the app's saveTaskFile uploads)."""
    m = re.search(r'boundary="?([^";]+)"?', body.content_type)
    if not m:
        return []
    parts = []
    for chunk in body.raw.split(b"--" + m.group(1).encode())[1:]:
        if chunk.startswith(b"--"):
            break
        head, _, data = chunk.lstrip(b"\r\n").partition(b"\r\n\r\n")
        head = head.decode("utf-8", "replace")
        name = re.search(r'name="([^"]*)"', head)
        filename = re.search(r'filename="([^"]*)"', head)
        parts.append((name.group(1) if name else "", filename.group(1) if filename else None,
                      data[:-2] if data.endswith(b"\r\n") else data))
    return parts


# ---------------------------------------------------------------- database helpers

def connect():
    db = sqlite3.connect(DB_PATH, timeout=30)
    db.row_factory = sqlite3.Row
    db.execute("PRAGMA foreign_keys = ON")
    return db


def create_db(path):
    db = sqlite3.connect(path)
    names = sorted(os.listdir(HERE))
    for name in [n for n in names if n.startswith("schema")] + [n for n in names if n.startswith("seed")]:
        with open(os.path.join(HERE, name), encoding="utf-8") as f:
            db.executescript(f.read())
    db.commit()
    db.close()


def text(value):
    """Every value goes out as a string (the app reads them with getString/get().toString())."""
    return "" if value is None else str(value)


def rows(db, sql, args=()):
    return [{k: text(r[k]) for k in r.keys()} for r in db.execute(sql, args)]


def one(db, sql, args=()):
    r = db.execute(sql, args).fetchone()
    return dict(r) if r else None


def where(p, **cols):
    """SQL conditions for the id parameters present in p: where(p, CLIENT_ID="C.CLIENT_ID")
    gives (" AND C.CLIENT_ID = ?", [value]) when p has a numeric CLIENT_ID."""
    sql, args = "", []
    for param, col in cols.items():
        value = p.get(param, "").strip()
        if re.fullmatch(r"-?\d+", value):
            sql += " AND %s = ?" % col
            args.append(int(value))
    return sql, args


def now():
    return datetime.datetime.now().replace(microsecond=0)


def request_user(db, p):
    """The user a request is made for: its user_id, or else the user logged in on its device_id."""
    uid = (p.get("user_id") or p.get("USER_ID") or "").strip()
    if uid.isdigit() and int(uid) > 0:
        return one(db, "SELECT * FROM USERS WHERE USER_ID = ?", (int(uid),))
    if p.get("device_id"):
        return one(db, "SELECT U.* FROM USERS U JOIN DEVICES D ON D.USER_ID = U.USER_ID"
                       " WHERE D.DEVICE_ID = ? AND D.LOGGED_IN = 1", (p["device_id"],))
    return None


def response(rows_):
    return {"response": rows_}


# ---------------------------------------------------------------- login / logout / sync

def action_login(db, p, body):
    user = one(db, "SELECT * FROM USERS JOIN COMPANY USING (COMPANY_ID)"
                   " WHERE USERNAME = ? COLLATE NOCASE AND ACTIVE = 1", (p.get("username", ""),))
    if user is None or user["PASSWORD"] != p.get("password"):
        # No row: MainActivity keeps user_id 0 with no error flag and shows "invalid username or
        # password" (a row with ERROR != "0" or USER_ID "0" would show "host not found").
        return {"response": [], "MESSAGE": "wrong username or password"}
    t = now()
    if p.get("device_id"):
        db.execute("INSERT INTO DEVICES (DEVICE_ID, USER_ID, TOKEN, LOGGED_IN, LOGIN_TIME) VALUES (?, ?, ?, 1, ?)"
                   " ON CONFLICT (DEVICE_ID) DO UPDATE SET USER_ID = excluded.USER_ID,"
                   " TOKEN = CASE WHEN excluded.TOKEN <> '' THEN excluded.TOKEN ELSE TOKEN END,"
                   " LOGGED_IN = 1, LOGIN_TIME = excluded.LOGIN_TIME, LOGOUT_TIME = NULL",
                   (p["device_id"], user["USER_ID"], p.get("token", ""), t.isoformat(" ")))
    day = one(db, "SELECT * FROM USER_DAYS WHERE USER_ID = ? AND DAY = ?", (user["USER_ID"], t.date().isoformat())) or {}
    started = bool(day.get("STARTED_AT")) and not day.get("ENDED_AT")
    lunching = bool(day.get("LUNCH_START")) and not day.get("LUNCH_END")
    row = {
        "USER_ID": text(user["USER_ID"]), "ERROR": "0",
        "TRADER_TYPE": user["TRADER_TYPE"], "ANDROID_MENU": user["ANDROID_MENU"],
        "ADMIN": user["ADMIN"],                       # read with getInt
        "USER_STOCK_ID": text(user["USER_STOCK_ID"] or 0),
        "PID": user["PID"], "FULL_NAME": user["FULL_NAME"], "COMPANY": user["NAME"],
        "IGNORE_GPS": user["IGNORE_GPS"], "CAN_EDIT_GOODS": user["CAN_EDIT_GOODS"],
        "BATCH_NUMBER": user["BATCH_NUMBER"], "CAN_CHANGE_LOCATIONS": user["CAN_CHANGE_LOCATIONS"],
        "DEFAULT_CLIENT_ID": user["DEFAULT_CLIENT_ID"],  # getInt
        "PLUGIN_GOOD_STOCK_AMOUNT": user["PLUGIN_GOOD_STOCK_AMOUNT"],
        "IS_LUNCH_TIME": user["IS_LUNCH_TIME"], "ACTIVATE_AFTER": user["ACTIVATE_AFTER"],
        "LUNCH_LENGTH": user["LUNCH_LENGTH"],
        "DATE": t.strftime("%d.%m.%Y"),               # compared with the device's dd.MM.yyyy
        "DAY_STARTED": 1 if started else 0,           # getInt
        "TODAY_LUNCHED": 1 if day.get("LUNCH_END") else 0,  # getInt
        "LUNCHING_NOW": "T" if lunching else "F",
    }
    if user["LOCATION_ID"] is not None:
        row["LOCATION_ID"] = text(user["LOCATION_ID"])
    if started:  # START_HOUR/START_MINUTE are parsed as ints when both are present
        s = datetime.datetime.fromisoformat(day["STARTED_AT"])
        row["START_HOUR"], row["START_MINUTE"] = text(s.hour), text(s.minute)
    if lunching:  # getInt
        s = datetime.datetime.fromisoformat(day["LUNCH_START"])
        row["LUNCHING_HOUR"], row["LUNCHING_MINUTE"] = s.hour, s.minute
    return response([row])


def action_logOut(db, p, body):
    user = request_user(db, p)
    if user is None:
        return response([{"ERROR": "1", "MESSAGE": "unknown user"}])
    sql, args = "UPDATE DEVICES SET LOGGED_IN = 0, LOGOUT_TIME = ? WHERE USER_ID = ? AND LOGGED_IN = 1", \
        [now().isoformat(" "), user["USER_ID"]]
    if p.get("device_id"):
        sql, args = sql + " AND DEVICE_ID = ?", args + [p["device_id"]]
    n = db.execute(sql, args).rowcount
    return response([{"ERROR": "0", "USER_ID": text(user["USER_ID"]), "LOGGED_OUT": text(n)}])


def action_commitSync(db, p, body):
    user = request_user(db, p)
    device = p.get("device_id", "")
    t = now().isoformat(" ")
    n = db.execute("UPDATE DEVICES SET LAST_SYNC = ? WHERE DEVICE_ID = ?", (t, device)).rowcount if device else 0
    if device and not n and user:
        db.execute("INSERT INTO DEVICES (DEVICE_ID, USER_ID, LOGGED_IN, LAST_SYNC) VALUES (?, ?, 0, ?)",
                   (device, user["USER_ID"], t))
        n = 1
    if not n:
        return response([{"ERROR": "1", "MESSAGE": "unknown device"}])
    uid = user["USER_ID"] if user else one(db, "SELECT USER_ID FROM DEVICES WHERE DEVICE_ID = ?", (device,))["USER_ID"]
    return response([{"ERROR": "0", "USER_ID": text(uid), "DEVICE_ID": device, "SYNC_TIME": t}])


# ---------------------------------------------------------------- reference tables

def action_getClients(db, p, body):
    w, a = where(p, CLIENT_ID="CLIENT_ID", LOCATION_ID="LOCATION_ID")
    return response(rows(db, "SELECT CLIENT_ID, CLIENT_NR, CLIENT_NAME, EMAIL, MOBILE_PHONE, REG_NR, ADDRESS,"
                             " CLIENT_NAME_PAYER, MANAGER, GPS_COORDS, OBJECT_NAME, LOCATION_ID, PVN_PERCENT"
                             " FROM CLIENTS WHERE 1" + w + " ORDER BY CLIENT_NAME", a))


def action_getCars(db, p, body):
    w, a = where(p, CAR_ID="C.CAR_ID", CLIENT_ID="C.CAR_CLIENT_ID", CAR_CLIENT_ID="C.CAR_CLIENT_ID")
    return response(rows(db, "SELECT C.*, TRIM(COALESCE(P.PERSON_NAME || ' ' || P.PERSON_SURNAME, '')) AS PERSON"
                             " FROM CARS C LEFT JOIN CLIENTS_CONTACT_PERSONS P ON P.PERSON_ID = C.PERSON_ID"
                             " WHERE 1" + w + " ORDER BY C.CAR_NR", a))


# TREE_AMOUNT: how many goods are below the category / group / subgroup.
def action_getCategories(db, p, body):
    return response(rows(db, "SELECT C.ID, C.NAME, (SELECT COUNT(*) FROM GOODS G JOIN SUBGROUPS S ON S.ID = G.SUBGROUP_ID"
                             " JOIN GROUPS R ON R.ID = S.GROUP_ID WHERE R.CATEGORY_ID = C.ID) AS TREE_AMOUNT"
                             " FROM CATEGORIES C ORDER BY C.NAME"))


def action_getGroups(db, p, body):
    w, a = where(p, CATEGORY_ID="R.CATEGORY_ID")
    return response(rows(db, "SELECT R.ID, R.NAME, R.CATEGORY_ID, (SELECT COUNT(*) FROM GOODS G JOIN SUBGROUPS S"
                             " ON S.ID = G.SUBGROUP_ID WHERE S.GROUP_ID = R.ID) AS TREE_AMOUNT"
                             " FROM GROUPS R WHERE 1" + w + " ORDER BY R.NAME", a))


def action_getSubgroups(db, p, body):
    w, a = where(p, GROUP_ID="S.GROUP_ID")
    return response(rows(db, "SELECT S.ID, S.NAME, S.GROUP_ID, (SELECT COUNT(*) FROM GOODS G WHERE G.SUBGROUP_ID = S.ID)"
                             " AS TREE_AMOUNT FROM SUBGROUPS S WHERE 1" + w + " ORDER BY S.NAME", a))


def good_rows(db, p):
    """Goods with their amount in one stock: STOCK_NR if sent, else the user's stock."""
    user = request_user(db, p)
    stock = p.get("STOCK_NR") or p.get("DOC_STOCK_NR") or ""
    stock = int(stock) if stock.isdigit() and int(stock) > 0 else (user or {}).get("USER_STOCK_ID") or 0
    w, a = where(p, GOOD_ID="G.GOOD_ID", SUBGROUP_ID="G.SUBGROUP_ID")
    term = (p.get("term") or p.get("L1") or "").strip()
    if term:
        w += " AND (G.NAME LIKE ? OR G.NAME2 LIKE ? OR G.CODE1 LIKE ? OR G.BARCODE LIKE ? OR G.NFC LIKE ?)"
        a += ["%" + term + "%"] * 5
    out = rows(db, "SELECT G.*, ? AS STOCK_NR, COALESCE(N.STOCK_NAME, '') AS STOCK_NAME,"
                   " COALESCE(S.AMOUNT, '0') AS AMOUNT FROM GOODS G"
                   " LEFT JOIN STOCK S ON S.GOOD_ID = G.GOOD_ID AND S.STOCK_NR = ?"
                   " LEFT JOIN STOCKS N ON N.STOCK_NAME_ID = ? WHERE 1" + w + " ORDER BY G.NAME",
               [stock, stock, stock] + a)
    today = now().date()
    for g in out:
        g["IN_STOCK"] = g["AMOUNT"]
        g["MIXED_NAME"] = " / ".join(n for n in (g["NAME"], g["NAME2"], g["NAME3"], g["NAME4"], g["NAME5"]) if n)
        price = float(g["GOOD_SELL_PRICE"] or 0)
        if g["IS_AKCIJA"] == "1" and in_period(today, g["ACTION_START"], g["ACTION_END"]):
            price = float(g["ACTION_PRICE"] or 0) or price * (1 - float(g["ACTION_PERCENT"] or 0) / 100)
        g["GOOD_SELL_PRICE_FINAL"] = "%.2f" % price
    return out


def in_period(day, start, end):
    parse = lambda s: datetime.datetime.strptime(s, "%d.%m.%Y").date()
    return (not start or parse(start) <= day) and (not end or day <= parse(end))


def action_getGoods(db, p, body):
    return response(good_rows(db, p))


def action_getStocks(db, p, body):
    return response(rows(db, "SELECT STOCK_NAME_ID, STOCK_NAME FROM STOCKS ORDER BY STOCK_NAME_ID"))


def action_getStock(db, p, body):
    w, a = where(p, STOCK_NR="S.STOCK_NR", GOOD_ID="S.GOOD_ID")
    return response(rows(db, "SELECT S.STOCK_ID, S.STOCK_NR, G.CODE1, G.BARCODE, G.NAME AS L1, G.OUR_PRICE,"
                             " G.GOOD_SELL_PRICE, S.AMOUNT, S.GOOD_ID FROM STOCK S JOIN GOODS G ON G.GOOD_ID = S.GOOD_ID"
                             " WHERE 1" + w + " ORDER BY S.STOCK_NR, G.NAME", a))


def action_getDocTypes(db, p, body):
    only = " WHERE CHOOSABLE = 1" if p.get("CHOOSE") == "1" else ""
    return response(rows(db, "SELECT ABR, TYPE_TRANSLATE, MANUAL_TITLE, TITLE, TITLE_EN, NEW_DEFAULT, DOCUMENT_TYPE"
                             " FROM DOC_TYPES" + only + " ORDER BY rowid"))


def action_getDocPayTypes(db, p, body):
    return response(rows(db, "SELECT ABR, TYPE_TRANSLATE, MANUAL_TITLE, TITLE, TITLE_EN, NEW_DEFAULT"
                             " FROM DOC_PAY_TYPES ORDER BY rowid"))


def action_getVAT(db, p, body):
    return response(rows(db, "SELECT PVN_ID, PVN_PERCENT FROM PVN_VALUE ORDER BY PVN_ID"))


def action_getMeasures(db, p, body):
    return response(rows(db, "SELECT MEASURE_ID, DEFAULT_NAME FROM MEASURES ORDER BY MEASURE_ID"))


def action_getWorkTypes(db, p, body):
    return response(rows(db, "SELECT ABBR, NAME, COLOR FROM WORK_TYPES ORDER BY rowid"))


def action_getWorkers(db, p, body):
    """USER_WORKER "1" marks the requesting user's own worker. CHECKED (an int: sell_docedit casts
    it) marks the workers of SELL_DOC_ID when sent, else the user's own worker."""
    user = request_user(db, p) or {}
    out = rows(db, "SELECT WORKER_ID, WORKER_NAME, CASE WHEN USER_ID = ? THEN '1' ELSE '0' END AS USER_WORKER"
                   " FROM WORKERS ORDER BY WORKER_NAME", (user.get("USER_ID", -1),))
    doc = p.get("SELL_DOC_ID", "")
    checked = {r[0] for r in db.execute("SELECT WORKER_ID FROM SELL_DOC_WORKERS WHERE SELL_DOC_ID = ?", (doc,))} \
        if doc.lstrip("-").isdigit() else None
    for r in out:
        r["CHECKED"] = int(int(r["WORKER_ID"]) in checked) if checked is not None else int(r["USER_WORKER"] == "1")
    return response(out)


def action_getClientContactPersons(db, p, body):
    w, a = where(p, CLIENT_ID="CLIENT_ID", PERSON_ID="PERSON_ID")
    return response(rows(db, "SELECT * FROM CLIENTS_CONTACT_PERSONS WHERE 1" + w + " ORDER BY PERSON_ID", a))


def action_getClientServiceSchedule(db, p, body):
    w, a = where(p, CLIENT_ID="CLIENT_ID")
    return response(rows(db, "SELECT * FROM CLIENT_SERVICE_SCHEDULE WHERE 1" + w +
                             " ORDER BY CLIENT_ID, SERVICE_MONTH, SERVICE_DAY", a))


def action_getSpareParts(db, p, body):
    w, a = where(p, CAR_ID="CAR_ID")
    return response(rows(db, "SELECT * FROM CARS_SPARE_PARTS WHERE 1" + w + " ORDER BY SPARE_PART_ID", a))


def action_getNotes(db, p, body):
    """CAR and FULL_NAME are looked up; FILE_COUNT / IMAGE_URLS (comma-separated paths under
    /data/files/) come from the note's uploaded files."""
    w, a = where(p, CAR_ID="N.CAR_ID", CLIENT_ID="N.CLIENT_ID", SELL_DOC_ID="N.SELL_DOC_ID", NOTE_ID="N.NOTE_ID")
    return response(rows(db, "SELECT N.NOTE_ID, N.CAR_ID, N.CLIENT_ID, N.SELL_DOC_ID, N.SELL_DET_ID, N.NOTE, N.USER_ID,"
                             " N.SERVICE_CHECKLIST_ID, N.SERVICE_CHECKLIST_VALUE_ID, N.TITLE, N.ENTERED,"
                             " TRIM(COALESCE(C.CAR_MARKA || ' ' || C.CAR_MODELIS || ' ' || C.CAR_NR, '')) AS CAR,"
                             " COALESCE(U.FULL_NAME, '') AS FULL_NAME,"
                             " (SELECT COUNT(*) FROM FILES F WHERE F.TYPE = 'CAR_NOTES' AND F.DOCUMENT_ID = N.NOTE_ID) AS FILE_COUNT,"
                             " COALESCE((SELECT GROUP_CONCAT(F.FILE_PATH) FROM FILES F WHERE F.TYPE = 'CAR_NOTES'"
                             " AND F.DOCUMENT_ID = N.NOTE_ID), '') AS IMAGE_URLS"
                             " FROM CAR_NOTES N LEFT JOIN CARS C ON C.CAR_ID = N.CAR_ID"
                             " LEFT JOIN USERS U ON U.USER_ID = N.USER_ID WHERE 1" + w + " ORDER BY N.NOTE_ID", a))


def action_getLocations(db, p, body):
    return response(rows(db, "SELECT LOCATION_ID, LOCATION_NAME FROM LOCATIONS ORDER BY LOCATION_ID"))


def action_getDocStates(db, p, body):
    return response(rows(db, "SELECT DOC_STATE_ID, DOC_STATE_ABBR, DOC_STATE_NAME, GOOD_ID FROM DOC_STATES ORDER BY DOC_STATE_ID"))


def action_getOrderStatuses(db, p, body):
    return response(rows(db, "SELECT ORDER_STATUS_ID, STATUS_TEXT FROM ORDER_STATUS ORDER BY ORDER_STATUS_ID"))


def action_getImages(db, p, body):
    w, a = where(p, GOOD_ID="GOOD_ID")
    return response(rows(db, "SELECT IMAGE_ID, GOOD_ID, IMAGE_PATH, IMAGE_ORDER FROM IMAGES WHERE 1" + w +
                             " ORDER BY GOOD_ID, IMAGE_ORDER", a))


# ---------------------------------------------------------------- service jobs

def visible_jobs(db, p):
    """SQL condition on S.SELL_DOC_ID: an admin (or a request with no user) sees every job, anyone
    else the jobs where their worker is assigned. A SELL_DOC_ID parameter narrows it to one job."""
    user = request_user(db, p)
    sql, args = "1", []
    if user and not user["ADMIN"]:
        sql = ("S.SELL_DOC_ID IN (SELECT W.SELL_DOC_ID FROM SELL_DOC_WORKERS W JOIN WORKERS K"
               " ON K.WORKER_ID = W.WORKER_ID WHERE K.USER_ID = ?)")
        args = [user["USER_ID"]]
    w, a = where(p, SELL_DOC_ID="S.SELL_DOC_ID")
    return sql + w, args + a, user


def action_getSellDocWorkers(db, p, body):
    cond, args, _ = visible_jobs(db, p)
    return response(rows(db, "SELECT W.WORKER_ID, W.SELL_DOC_ID FROM SELL_DOC_WORKERS W JOIN SERVICES S"
                             " ON S.SELL_DOC_ID = W.SELL_DOC_ID WHERE " + cond + " ORDER BY W.SELL_DOC_ID, W.WORKER_ID", args))


def action_getServices(db, p, body):
    """Jobs in the keys RequestSync.insertingServices maps (title, payer, ... -> SF_/SE_ columns)."""
    cond, args, user = visible_jobs(db, p)
    out = rows(db, "SELECT S.SELL_DOC_ID, S.TASK_QUEUE_ID, '0' AS SELL_DET_ID, S.CLIENT_ID, C.CLIENT_NAME AS title,"
                   " C.CLIENT_NAME_PAYER AS payer,"
                   " COALESCE(P.PERSON_NAME || ' ' || P.PERSON_SURNAME || CASE WHEN P.PHONE1 <> '' THEN ', ' || P.PHONE1"
                   " ELSE '' END, '') AS contact_persons, S.PERSON_ID AS person_id,"
                   " C.MANAGER AS manager, C.MANAGER_PHONE AS manager_phone, C.MOBILE_PHONE AS phone,"
                   " S.DESCRIPTION AS description, S.CLIENT_COMPLAINT AS client_complaint,"
                   " S.DATE_START AS date_start, S.DATE_END AS date_end, S.TIME_START AS time_start, S.TIME_END AS time_end,"
                   " COALESCE(T.COLOR, '') AS background, COALESCE(D.DOC_STATE_NAME, '') AS DOC_STATE_NAME,"
                   " S.ALREADY_SIGNED, S.DOC_NR, S.TASK_TYPE, S.CAR_ID,"
                   " TRIM(COALESCE(R.CAR_MARKA || ' ' || R.CAR_MODELIS || ' ' || R.CAR_NR, '')) AS car,"
                   " COALESCE(R.CAR_NOTES, '') AS car_notes, S.LATITUDE AS latitude, S.LONGITUDE AS longitude,"
                   " C.GPS_COORDS, S.WORK_PERIOD, S.WORK_ASSIGNMENT"
                   " FROM SERVICES S JOIN CLIENTS C ON C.CLIENT_ID = S.CLIENT_ID"
                   " LEFT JOIN CLIENTS_CONTACT_PERSONS P ON P.PERSON_ID = S.PERSON_ID"
                   " LEFT JOIN WORK_TYPES T ON T.ABBR = S.TASK_TYPE LEFT JOIN DOC_STATES D ON D.DOC_STATE_ID = S.DOC_STATE_ID"
                   " LEFT JOIN CARS R ON R.CAR_ID = S.CAR_ID WHERE " + cond + " ORDER BY S.SELL_DOC_ID", args)
    for job in out:
        workers = db.execute("SELECT K.WORKER_NAME, K.USER_ID FROM SELL_DOC_WORKERS W JOIN WORKERS K"
                             " ON K.WORKER_ID = W.WORKER_ID WHERE W.SELL_DOC_ID = ? ORDER BY K.WORKER_ID",
                             (job["SELL_DOC_ID"],)).fetchall()
        job["WORKERS"] = ", ".join(w[0] for w in workers)
        mine = [w[0] for w in workers if user and w[1] == user["USER_ID"]]
        job["WORKER"] = (mine or [w[0] for w in workers] or [""])[0]
        gps = job.pop("GPS_COORDS").split(",")
        if not job["latitude"] and len(gps) == 2:  # the client's coordinates when the job has none
            job["latitude"], job["longitude"] = gps[0].strip(), gps[1].strip()
    return response(out)


def worked_seconds(begin, end):
    fmt = "%d.%m.%Y %H:%M:%S"
    try:
        return max(0, int((datetime.datetime.strptime(end, fmt) - datetime.datetime.strptime(begin, fmt)).total_seconds()))
    except ValueError:
        return 0


def action_getServicesDets(db, p, body):
    """Job lines. PRODUCT "1" = a product, "0" = a service good. SECONDS = all finished time on the
    line; WORKER_HOURS/MINUTES/SECONDS = the requesting user's part of it."""
    cond, args, user = visible_jobs(db, p)
    out = rows(db, "SELECT D.SELL_DET_ID, D.SELL_DOC_ID, D.FROM_SELL_DOC_ID, G.NAME AS L1, D.CAR_ID, D.WORK_START,"
                   " D.WORK_END, D.FACILITY, D.INCOMPLETE, COALESCE(T.COLOR, '') AS COLOR, D.COMPLETION_STATUS,"
                   " CASE WHEN EXISTS (SELECT 1 FROM SERVICE_CHECKLISTS L WHERE L.SELL_DET_ID = D.SELL_DET_ID)"
                   " THEN '1' ELSE '0' END AS IS_CHECKLIST, D.SELL_DET_NOTES, D.PHYSICAL_LOCATION, D.DISABLED,"
                   " CASE G.IS_PAKALPOJUMS WHEN 'T' THEN '0' ELSE '1' END AS PRODUCT, D.SERVICE_SELL_DET_ID,"
                   " D.CHANGE_STATUS, G.WEIGHT_TYPE_TRUCK, D.AMOUNT, D.GOOD_ID"
                   " FROM SERVICES_DETS D JOIN SERVICES S ON S.SELL_DOC_ID = D.SELL_DOC_ID"
                   " JOIN GOODS G ON G.GOOD_ID = D.GOOD_ID LEFT JOIN WORK_TYPES T ON T.ABBR = S.TASK_TYPE"
                   " WHERE " + cond + " ORDER BY D.SELL_DOC_ID, D.SELL_DET_ID", args)
    for det in out:
        for key in ("WORK_START", "WORK_END"):
            date, _, time = det[key].partition(" ")
            det[key + "_DATE"], det[key + "_TIME"] = date, time
        total = mine = 0
        for t in db.execute("SELECT BEGIN_TIME, END_TIME, WORKER_USER_ID FROM SERVICES_TIMES"
                            " WHERE SELL_DET_ID = ? AND IS_FINISHED = 'T'", (det["SELL_DET_ID"],)):
            s = worked_seconds(t[0], t[1])
            total += s
            mine += s if user and t[2] == user["USER_ID"] else 0
        det["SECONDS"] = text(total)
        det["WORKER_HOURS"], det["WORKER_MINUTES"], det["WORKER_SECONDS"] = \
            text(mine // 3600), text(mine % 3600 // 60), text(mine % 60)
    return response(out)


def action_getServicesTimes(db, p, body):
    cond, args, _ = visible_jobs(db, p)
    return response(rows(db, "SELECT T.* FROM SERVICES_TIMES T JOIN SERVICES_DETS D ON D.SELL_DET_ID = T.SELL_DET_ID"
                             " JOIN SERVICES S ON S.SELL_DOC_ID = D.SELL_DOC_ID WHERE " + cond +
                             " ORDER BY T.SELL_DET_TIME_ID", args))


def action_getTodayChecklists(db, p, body):
    cond, args, _ = visible_jobs(db, p)
    return response(rows(db, "SELECT L.* FROM SERVICE_CHECKLISTS L JOIN SERVICES_DETS D ON D.SELL_DET_ID = L.SELL_DET_ID"
                             " JOIN SERVICES S ON S.SELL_DOC_ID = D.SELL_DOC_ID WHERE " + cond +
                             " ORDER BY L.SELL_DET_ID, L.SORT_ORDER", args))


# ---------------------------------------------------------------- full sync

# RequestSync.insertingGoods reads goods by these short keys (MIXED_NAME only exists as "AP").
GOOD_SHORT_KEYS = {
    "ACTION_START": "A", "ACTION_END": "B", "IS_AKCIJA": "C", "ACTION_PERCENT": "D", "OUR_PRICE": "E",
    "ACTION_PRICE": "F", "PVN_ID": "G", "PRICE_TYPE": "H", "OUR_PRICE_CURRENCY": "I", "CURRENCY_ID": "J",
    "GOOD_ID": "K", "NAME": "L", "NAME2": "M", "NAME3": "N", "NAME4": "O", "NAME5": "P", "CODE1": "R",
    "CODE2": "S", "CODE3": "Q", "CODE4": "T", "CODE5": "U", "GOOD_SELL_PRICE": "W", "PROFIT_PERCENT": "Y",
    "MEASURE_ID": "Z", "SUBGROUP_ID": "AA", "NFC": "AB", "BARCODE": "AC", "LATIN_NAME": "AD", "IS_SER_NR": "AE",
    "SUPPLIER1": "AF", "SUPPLIER2": "AG", "SUPPLIER3": "AH", "SUPPLIER4": "AI", "SUPPLIER5": "AJ",
    "MANUFACTURER": "AK", "AMOUNT": "AL", "MIXED_NAME": "AP",
    "WEIGHT_TYPE_TRUCK": "AR", "IS_PAKALPOJUMS": "AU", "IN_STOCK": "AW",
}

# Names RequestSync.doInBackground maps to its inserting* methods, in the order they are sent.
FULL_SYNC = ["getOrderStatuses", "getClients", "getCars", "getCategories", "getGroups", "getSubgroups", "getGoods",
             "getStocks", "getStock", "getDocTypes", "getDocPayTypes", "getVAT", "getLocations", "getMeasures",
             "getWorkTypes", "getWorkers", "getClientContactPersons", "getClientServiceSchedule", "getSpareParts",
             "getNotes", "getImages", "getServices", "getServicesDets", "getServicesTimes", "getTodayChecklists",
             "getDocStates"]


def device_goods(goods):
    """Goods as the syncs send them: the device's GOODS has no stock columns (STOCK_NR/STOCK_NAME)."""
    return [{k: v for k, v in g.items() if k not in ("STOCK_NR", "STOCK_NAME")} for g in goods]


def action_getFullSync(db, p, body):
    """The whole data set as RequestSync streams it: {"response":[{"getClients":[...], ...}]} (one
    object in the array, only the "response" key at the top, every value a string)."""
    q = {"user_id": p.get("user_id", ""), "device_id": p.get("device_id", ""), "CHOOSE": "1"}
    sets = {}
    for name in FULL_SYNC:
        sets[name] = ACTIONS[name](db, q, Body())["response"]
    sets["getGoods"] = [{GOOD_SHORT_KEYS.get(k, k): v for k, v in g.items() if k != "GOOD_SELL_PRICE_FINAL"}
                        for g in device_goods(sets["getGoods"])]
    return response([sets])


# ---------------------------------------------------------------- dispatch

ACTIONS = {name[len("action_"):]: fn for name, fn in globals().items() if name.startswith("action_")}
ACTIONS["getOrderStatus"] = action_getOrderStatuses

# Each module's actions stand in actions_<module>.py beside this file, which imports these helpers
# as `server`; its tables are in schema_<module>.sql and its data in seed_<module>.sql.
sys.modules.setdefault("server", sys.modules[__name__])
for _name in sorted(os.listdir(HERE)):
    if _name.startswith("actions_") and _name.endswith(".py"):
        _module = importlib.import_module(_name[:-3])
        ACTIONS.update({n[len("action_"):]: f for n, f in vars(_module).items() if n.startswith("action_")})


def store_version(db, p):
    r = one(db, "SELECT VERSION_NAME FROM APP_VERSIONS WHERE PACKAGE = ? ORDER BY PUBLISHED DESC, rowid DESC",
            (p.get("id", ""),))
    return r and r["VERSION_NAME"] + "\n"


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        self.serve(b"")

    def do_POST(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if not size:
                    self.rfile.readline()
                    break
                data += self.rfile.read(size)
                self.rfile.readline()
        else:
            data = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        self.serve(data)

    def send(self, code, payload, ctype):
        if isinstance(payload, (dict, list)):
            payload, ctype = json.dumps(payload, ensure_ascii=False), "application/json; charset=utf-8"
        if isinstance(payload, str):
            payload = payload.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(payload)

    def serve(self, data):
        # The app sends values unencoded, so the raw request line may hold UTF-8 bytes.
        target = self.path.encode("latin-1", "replace").decode("utf-8", "replace")
        path, _, query = target.partition("?")
        path = urllib.parse.unquote(path)
        p = parse_form(query)
        if path.endswith("/mobile_new.php"):
            return self.action(p, data)
        if path == "/store/version":
            db = connect()
            try:
                version = store_version(db, p)
            finally:
                db.close()
            return self.send(200, version, "text/plain; charset=utf-8") if version \
                else self.send(404, "unknown package\n", "text/plain; charset=utf-8")
        if "/data/" in path:
            return self.file(path[path.index("/data/") + len("/data/"):])
        self.send(404, "not found\n", "text/plain; charset=utf-8")

    def action(self, p, data):
        name = p.get("action", "")
        handler = ACTIONS.get(name)
        if handler is None:
            return self.send(404, response([{"ERROR": "1", "MESSAGE": "unknown action " + name}]), "")
        body = Body()
        body.raw, body.content_type = data, self.headers.get("Content-Type", "")
        if data and not body.content_type.startswith("multipart/"):
            body.update(parse_form(body.text))
        db = connect()
        try:
            reply = handler(db, p, body)
            db.commit()
        except Exception:
            db.rollback()
            traceback.print_exc()
            return self.send(500, response([{"ERROR": "1", "MESSAGE": "server error in " + name}]), "")
        finally:
            db.close()
        self.send(200, reply, "text/plain; charset=utf-8")

    def file(self, rel):
        full = os.path.realpath(os.path.join(DATA_DIR, rel))
        if not full.startswith(os.path.realpath(DATA_DIR) + os.sep) or not os.path.isfile(full):
            return self.send(404, "not found\n", "text/plain; charset=utf-8")
        with open(full, "rb") as f:
            content = f.read()
        self.send(200, content, mimetypes.guess_type(full)[0] or "application/octet-stream")


def main():
    global DB_PATH, DATA_DIR
    ap = argparse.ArgumentParser(description="Stand-in for the company's server.")
    ap.add_argument("--port", type=int, default=8443, help="0 picks a free port")
    ap.add_argument("--db", help="SQLite file; made from schema.sql + seed.sql when missing (default: a new temp file)")
    ap.add_argument("--data", help="folder served as /data/ (default: 'data' beside the database)")
    args = ap.parse_args()
    DB_PATH = os.path.abspath(args.db or os.path.join(tempfile.mkdtemp(prefix="standin-"), "server.db"))
    if not os.path.exists(DB_PATH):
        create_db(DB_PATH)
    DATA_DIR = os.path.abspath(args.data or os.path.join(os.path.dirname(DB_PATH), "data"))
    for sub in ("", "files", "signatures"):
        os.makedirs(os.path.join(DATA_DIR, sub), exist_ok=True)

    httpd = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    httpd.daemon_threads = True
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(HERE, "localhost.pem"))
    # The handshake happens in the request's thread, so a slow client does not block the others.
    httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True, do_handshake_on_connect=False)
    print("database %s, data folder %s" % (DB_PATH, DATA_DIR), file=sys.stderr)
    print("stand-in server on https://localhost:%d" % httpd.server_address[1], flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
