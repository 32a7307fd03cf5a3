"""Orders module of the stand-in (orderFindFragment, order_docedit): order documents and lines
(schema_orders.sql), collecting their goods from suppliers, accepting them with a signature,
sending an order as a spreadsheet (written to the data folder's outbox/), and the files of order
lines. Replies follow the readers in the app's processFinish branches."""
import base64
import datetime
import math
import os
import re
import struct
import zipfile
import zlib
from xml.sax.saxutils import escape

import server

DATE = "%d.%m.%Y"
COLORS = {"delivered": "#B7E4A1", "collected": "#FBC599", "open": "#FFFFFF", "locked": "#D9D9D9"}


# ---------------------------------------------------------------- helpers

def num(value):
    try:
        return float(str(value).replace(",", "."))
    except ValueError:
        return 0.0


def fmt(x):
    """Amounts as the app parses them (Integer.parseInt on whole amounts)."""
    return str(int(x)) if float(x).is_integer() else ("%.3f" % x).rstrip("0")


def intp(p, key):
    value = str(p.get(key, "")).strip()
    return int(value) if re.fullmatch(r"-?\d+", value) else 0


def parse_date(s):
    try:
        return datetime.datetime.strptime(s.strip(), DATE).date()
    except (ValueError, AttributeError):
        return None


def goods_params(body):
    """{key: {field: value}} of the body's GOODS[key][field]=value entries."""
    out = {}
    for k, v in server.parse_form(body.text, tilde=True).items():
        m = re.fullmatch(r"GOODS\[([^\]]*)\]\[(\w+)\]", k)
        if m:
            out.setdefault(m.group(1), {})[m.group(2)] = v
    return out


def png(width, height, rgb):
    raw = b"".join(b"\x00" + bytes(rgb) * width for _ in range(height))
    chunk = lambda tag, data: struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def prepare(db):
    """Pictures the seed data names but the data folder lacks: goods' images and the signatures
    of signed orders (drawn as plain PNGs)."""
    for r in db.execute("SELECT GOOD_ID, IMAGE_PATH FROM IMAGES WHERE IMAGE_PATH LIKE 'data/goods/%'"):
        path = os.path.join(server.DATA_DIR, r[1][len("data/"):])
        if not os.path.exists(path):
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(png(64, 48, (r[0] * 37 % 256, r[0] * 91 % 256, 160)))
    for r in db.execute("SELECT ORDER_DOC_ID FROM ORDER_DOCS WHERE SIGNED_AT <> ''"):
        path = signature_path(r[0])
        if not os.path.exists(path):
            with open(path, "wb") as f:
                f.write(png(120, 40, (30, 30, 120)))


def signature_path(order_doc_id):
    return os.path.join(server.DATA_DIR, "signatures", "SIG_ORD_%d.png" % order_doc_id)


def good_image(db, good_id):
    """(IMAGE_ORIGINAL_LINK relative to the host, BASE64 of the image) of a good, or ("", "")."""
    r = server.one(db, "SELECT IMAGE_PATH FROM IMAGES WHERE GOOD_ID = ? ORDER BY CAST(IMAGE_ORDER AS INTEGER), IMAGE_ID",
                   (good_id,))
    if not r:
        return "", ""
    path = os.path.join(server.DATA_DIR, r["IMAGE_PATH"][len("data/"):]) if r["IMAGE_PATH"].startswith("data/") else ""
    data = open(path, "rb").read() if path and os.path.isfile(path) else b""
    return r["IMAGE_PATH"], base64.b64encode(data).decode()


def collected(db, order_det_id):
    r = db.execute("SELECT COALESCE(SUM(CAST(AMOUNT AS REAL)), 0), COALESCE(GROUP_CONCAT(COLLECTION_ID), '')"
                   " FROM ORDER_COLLECTIONS WHERE ORDER_DET_ID = ?", (order_det_id,)).fetchone()
    return r[0], r[1]


def line_color(line, got):
    if num(line["DELIVERED"]) >= num(line["AMOUNT"]) > 0:
        return COLORS["delivered"]
    return COLORS["collected"] if got > 0 else COLORS["open"]


def order_state(db, order_doc_id):
    """'P' every line delivered, 'D' some delivered, 'N' none; plus whether collected goods
    wait for acceptance (the "0" button)."""
    lines = db.execute("SELECT ORDER_DET_ID, AMOUNT, DELIVERED FROM ORDER_DETS WHERE ORDER_DOC_ID = ?",
                       (order_doc_id,)).fetchall()
    done = [num(d) >= num(a) for _, a, d in lines]
    some = [num(d) > 0 for _, a, d in lines]
    waiting = any(collected(db, i)[0] > num(d) for i, _, d in lines)
    state = "P" if lines and all(done) else "D" if any(some) else "N"
    return state, waiting


def closest_client(db, lat, lng):
    lat, lng = num(lat), num(lng)
    if not lat and not lng:
        return 0
    best, best_d = 0, None
    for cid, gps in db.execute("SELECT CLIENT_ID, GPS_COORDS FROM CLIENTS WHERE GPS_COORDS LIKE '%,%'"):
        a, b = (num(x) for x in gps.split(",")[:2])
        d = math.hypot(a - lat, (b - lng) * math.cos(math.radians(lat)))
        if best_d is None or d < best_d:
            best, best_d = cid, d
    return best


def statuses(db):
    return server.rows(db, "SELECT ORDER_STATUS_ID, STATUS_TEXT FROM ORDER_STATUS ORDER BY ORDER_STATUS_ID")


def manufacturers(db):
    return server.rows(db, "SELECT MAN_ID, NAME FROM MANUFACTURERS ORDER BY NAME")


def prev_amount(db, client_id, good_id, order_doc_id):
    """What the client ordered of the good in its other orders."""
    r = db.execute("SELECT COALESCE(SUM(CAST(D.AMOUNT AS REAL)), 0) FROM ORDER_DETS D JOIN ORDER_DOCS O"
                   " ON O.ORDER_DOC_ID = D.ORDER_DOC_ID WHERE O.CLIENT_ID = ? AND D.GOOD_ID = ? AND O.ORDER_DOC_ID <> ?",
                   (client_id, good_id, order_doc_id)).fetchone()
    return fmt(r[0])


def contract_amount(db, client_id, good_id):
    r = server.one(db, "SELECT AMOUNT FROM CLIENT_CONTRACT_GOODS WHERE CLIENT_ID = ? AND GOOD_ID = ?", (client_id, good_id))
    return r["AMOUNT"] if r else ""


def line_reply(db, det_id):
    """A line in the shape addOrderDet / saveOrderDet replies carry."""
    d = server.one(db, "SELECT D.*, O.CLIENT_ID, G.CODE1, G.NAME AS L1 FROM ORDER_DETS D JOIN ORDER_DOCS O"
                       " ON O.ORDER_DOC_ID = D.ORDER_DOC_ID JOIN GOODS G ON G.GOOD_ID = D.GOOD_ID WHERE D.ORDER_DET_ID = ?",
                   (det_id,))
    return {"ORDER_DET_ID": str(det_id), "AMOUNT": d["AMOUNT"], "CODE1": d["CODE1"], "L1": d["L1"],
            "COLOR": line_color(d, 0), "PLANNED_DATE": d["PLANNED_DATE"],
            "CONTRACT_AMOUNT": contract_amount(db, d["CLIENT_ID"], d["GOOD_ID"]),
            "ORDERED_PREV_AMOUNT": prev_amount(db, d["CLIENT_ID"], d["GOOD_ID"], d["ORDER_DOC_ID"])}


def open_order(db, order_doc_id):
    """The order if it exists and is not locked, else None."""
    o = server.one(db, "SELECT * FROM ORDER_DOCS WHERE ORDER_DOC_ID = ?", (order_doc_id,))
    return o if o and not o["CLOSED"] else None


def add_line(db, order, good_id, amount, user):
    if not server.one(db, "SELECT GOOD_ID FROM GOODS WHERE GOOD_ID = ?", (good_id,)) or num(amount) <= 0:
        return None
    sup = server.one(db, "SELECT CLIENT_ID FROM GOOD_SUPPLIERS WHERE GOOD_ID = ? ORDER BY CLIENT_ID", (good_id,))
    return db.execute("INSERT INTO ORDER_DETS (ORDER_DOC_ID, GOOD_ID, AMOUNT, PLANNED_DATE, SUPPLIER_ID) VALUES (?, ?, ?, ?, ?)",
                      (order["ORDER_DOC_ID"], good_id, fmt(num(amount)), order["PLANNED_DATE"],
                       sup["CLIENT_ID"] if sup else 0)).lastrowid


def initials(name):
    return "".join(w[0] for w in name.split() if w)[:3].upper()


# ---------------------------------------------------------------- the order list

def action_getOrderDocs(db, p, body):
    """Orders by the filter panel, their lines per good (ORDER_DETS, with CLIENTS per good) and the
    panel's lists. STATUS: P delivered, D partly delivered, N nothing delivered, 0 collected goods
    waiting for acceptance, NO_STATUS any."""
    prepare(db)
    user = server.request_user(db, p) or {}
    sql, args = ("SELECT O.*, C.CLIENT_NAME, C.OBJECT_NAME, COALESCE(U.FULL_NAME, '') AS CREATOR FROM ORDER_DOCS O"
                 " JOIN CLIENTS C ON C.CLIENT_ID = O.CLIENT_ID LEFT JOIN USERS U ON U.USER_ID = O.USER_ID WHERE 1"), []
    if intp(p, "CLIENT_NAME_ID") > 0:
        sql, args = sql + " AND O.CLIENT_ID = ?", args + [intp(p, "CLIENT_NAME_ID")]
    elif p.get("CLIENT_NAME", "").strip():
        sql, args = sql + " AND C.CLIENT_NAME LIKE ?", args + ["%" + p["CLIENT_NAME"].strip() + "%"]
    for param, col in (("MANAGER_ID", "O.MANAGER_ID"), ("ORDER_STATUS", "O.CURRENT_ORDER_STATUS_ID")):
        if intp(p, param) > 0:
            sql, args = sql + " AND %s = ?" % col, args + [intp(p, param)]
    if p.get("DOC_NR", "").strip():
        sql, args = sql + " AND (O.DOC_NR LIKE ? OR O.DOC_SER_NR || '-' || O.DOC_NR LIKE ?)", \
            args + ["%" + p["DOC_NR"].strip() + "%"] * 2
    start, end = parse_date(p.get("ORDER_DATE", "")), parse_date(p.get("ORDER_DATE_TO", ""))
    status = p.get("STATUS", "NO_STATUS")
    today = server.now().date()
    docs = []
    for o in server.rows(db, sql + " ORDER BY O.ORDER_DOC_ID DESC", args):
        day = parse_date(o["ORDER_DATE"])
        if day and ((start and day < start) or (end and day > end)):
            continue
        state, waiting = order_state(db, o["ORDER_DOC_ID"])
        if status in ("P", "D", "N") and state != status or status == "0" and not waiting:
            continue
        planned = parse_date(o["PLANNED_DATE"])
        docs.append(dict(o, DAYS=str((planned - today).days) if planned else "", IS_TITLE="0",
                         INITIALS=initials(o["CREATOR"]),
                         COLOR=COLORS["delivered"] if state == "P" else COLORS["locked"] if o["CLOSED"]
                         else COLORS["collected"] if waiting or state == "D" else COLORS["open"]))
    return {"ORDER_DOCS": [{k: d[k] for k in ("ORDER_DOC_ID", "DOC_NR", "DOC_SER_NR", "ORDER_DATE", "ENTERED", "NOTES",
                                              "OBJECT_NAME", "CLIENT_NAME", "CLOSED", "DAYS", "COLOR", "IS_TITLE",
                                              "INITIALS")} for d in docs],
            "ORDER_DETS": order_goods(db, p, [int(d["ORDER_DOC_ID"]) for d in docs], user),
            "MANAGERS": server.rows(db, "SELECT USER_ID AS MANAGER_ID, FULL_NAME AS MANAGER FROM USERS WHERE ACTIVE = 1"
                                        " ORDER BY FULL_NAME"),
            "MANUFACTURERS": manufacturers(db), "ORDER_STATUS": statuses(db),
            "CLOSEST_CLIENT_ID": closest_client(db, p.get("LATITUDE"), p.get("LONGITUDE"))}


def order_goods(db, p, doc_ids, user):
    """The lines of the listed orders per good, narrowed by the goods tree, manufacturer, supplier
    and planned (delivery) date. SUPPLIER_ID keeps the supplier's lines; with W_SUPPLIER=1 also
    the lines with no supplier whose good it supplies."""
    if not doc_ids:
        return []
    sql = ("SELECT D.*, O.CLIENT_ID, C.CLIENT_NAME, C.OBJECT_NAME, G.CODE1, G.NAME AS L1 FROM ORDER_DETS D"
           " JOIN ORDER_DOCS O ON O.ORDER_DOC_ID = D.ORDER_DOC_ID JOIN CLIENTS C ON C.CLIENT_ID = O.CLIENT_ID"
           " JOIN GOODS G ON G.GOOD_ID = D.GOOD_ID JOIN SUBGROUPS S ON S.ID = G.SUBGROUP_ID JOIN GROUPS R ON R.ID = S.GROUP_ID"
           " WHERE D.ORDER_DOC_ID IN (%s)" % ",".join("?" * len(doc_ids)))
    args = list(doc_ids)
    for param, col in (("CATEGORY_ID", "R.CATEGORY_ID"), ("GROUP_ID", "R.ID"), ("SUBGROUP_ID", "S.ID")):
        if intp(p, param) > 0:
            sql, args = sql + " AND %s = ?" % col, args + [intp(p, param)]
    if intp(p, "MANUFACTURER_ID") > 0:
        sql, args = sql + " AND G.MANUFACTURER = (SELECT NAME FROM MANUFACTURERS WHERE MAN_ID = ?)", \
            args + [intp(p, "MANUFACTURER_ID")]
    supplier = intp(p, "SUPPLIER_ID")
    if supplier > 0:
        sql += " AND (D.SUPPLIER_ID = ?" + (" OR D.SUPPLIER_ID = 0 AND D.GOOD_ID IN (SELECT GOOD_ID FROM GOOD_SUPPLIERS"
                                            " WHERE CLIENT_ID = ?)" if p.get("W_SUPPLIER") == "1" else "") + ")"
        args += [supplier] * (2 if p.get("W_SUPPLIER") == "1" else 1)
    start, end = parse_date(p.get("DELIVERY_DATE", "")), parse_date(p.get("DELIVERY_DATE_TO", ""))
    goods = {}
    for d in server.rows(db, sql + " ORDER BY G.NAME, D.ORDER_DET_ID", args):
        day = parse_date(d["PLANNED_DATE"])
        if day and ((start and day < start) or (end and day > end)):
            continue
        got = collected(db, d["ORDER_DET_ID"])[0]
        g = goods.setdefault(d["GOOD_ID"], {"GOOD_ID": d["GOOD_ID"], "CODE1": d["CODE1"], "L1": d["L1"], "lines": [],
                                            "clients": {}})
        g["lines"].append((d, got))
        c = g["clients"].setdefault(d["CLIENT_ID"], {"CLIENT_ID": d["CLIENT_ID"], "CLIENT_NAME": d["CLIENT_NAME"],
                                                     "OBJECT_NAME": d["OBJECT_NAME"], "ids": [], "amount": 0.0,
                                                     "collected": 0.0, "delivered": 0.0})
        c["ids"].append(d["ORDER_DET_ID"])
        c["amount"] += num(d["AMOUNT"])
        c["collected"] += got
        c["delivered"] += num(d["DELIVERED"])
    stock = (user or {}).get("USER_STOCK_ID") or 0
    out = []
    for gid, g in goods.items():
        ordered = sum(num(d["AMOUNT"]) for d, _ in g["lines"])
        got = sum(c for _, c in g["lines"])
        delivered = sum(num(d["DELIVERED"]) for d, _ in g["lines"])
        in_stock = server.one(db, "SELECT AMOUNT FROM STOCK WHERE STOCK_NR = ? AND GOOD_ID = ?", (stock, gid))
        link, b64 = good_image(db, gid)
        image_type = "G"
        if not link:  # a photo of one of the lines instead, shown with the camera icon
            f = server.one(db, "SELECT FILE_PATH FROM FILES WHERE TYPE = 'ORDER_DET' AND DOCUMENT_ID IN (%s)"
                           % ",".join(d["ORDER_DET_ID"] for d, _ in g["lines"]))
            link, image_type = ("data/files/" + f["FILE_PATH"], "O") if f else ("", "")
        out.append({"GOOD_ID": gid, "CODE1": g["CODE1"], "L1": g["L1"],
                    "STOCK_AMOUNT": fmt(num(in_stock["AMOUNT"])) if in_stock else "0",
                    "COLLECTED": fmt(got), "DELIVERED": fmt(delivered), "ORDERED": fmt(ordered), "IS_TITLE": "0",
                    "COLOR": COLORS["delivered"] if delivered >= ordered else COLORS["collected"] if got else COLORS["open"],
                    "ORDER_DET_IDS": ",".join(d["ORDER_DET_ID"] for d, c in g["lines"] if c < num(d["AMOUNT"])),
                    "ORDERED_FOR_COLLECT": fmt(ordered), "BASE64": b64,
                    "IMAGE_ORIGINAL_LINK": "/" + link if link else "", "IMAGE_TYPE": image_type,
                    "CLIENTS": [{"ORDER_DET_IDS": ",".join(c["ids"]), "ORDER_DET_AMOUNT": fmt(c["amount"]),
                                 "COLLECTED": fmt(c["collected"]), "DELIVERED": fmt(c["delivered"]),
                                 "OBJECT_NAME": c["OBJECT_NAME"], "CLIENT_NAME": c["CLIENT_NAME"], "CLIENT_ID": c["CLIENT_ID"],
                                 "ORDER_DET_AMOUNT_FOR_COLLECT": fmt(max(0.0, c["amount"] - c["collected"]))}
                                for c in g["clients"].values()]})
    return out


def action_collectOrderDets(db, p, body):
    """Collects goods from the supplier CLIENT_ID: each GOODS[good][AMOUNT] is spread over the
    good's ORDER_DET_IDS up to what each line still lacks. {"response": 1}, or 0 when nothing
    could be collected."""
    user = server.request_user(db, p) or {}
    supplier = server.one(db, "SELECT CLIENT_ID FROM CLIENTS WHERE CLIENT_ID = ?", (intp(p, "CLIENT_ID"),))
    if not supplier:
        return {"response": 0, "MESSAGE": "unknown supplier"}
    n = 0
    t = server.now().strftime(DATE + " %H:%M")
    for good in goods_params(body).values():
        left = num(good.get("AMOUNT", "0"))
        for det_id in [int(i) for i in good.get("ORDER_DET_IDS", "").split(",") if i.strip().isdigit()]:
            d = server.one(db, "SELECT D.AMOUNT FROM ORDER_DETS D JOIN ORDER_DOCS O ON O.ORDER_DOC_ID = D.ORDER_DOC_ID"
                               " WHERE D.ORDER_DET_ID = ? AND O.SIGNED_AT = ''", (det_id,))
            take = min(left, num(d["AMOUNT"]) - collected(db, det_id)[0]) if d else 0
            if take > 0:
                db.execute("INSERT INTO ORDER_COLLECTIONS (ORDER_DET_ID, SUPPLIER_ID, AMOUNT, USER_ID, ENTERED)"
                           " VALUES (?, ?, ?, ?, ?)", (det_id, supplier["CLIENT_ID"], fmt(take), user.get("USER_ID", 0), t))
                left -= take
                n += 1
    return {"response": 1 if n else 0}


# ---------------------------------------------------------------- one order

def action_getOrderDoc(db, p, body):
    prepare(db)
    user = server.request_user(db, p) or {}
    oid = intp(p, "ORDER_DOC_ID")
    reply = {"MANUFACTURERS": manufacturers(db), "ORDER_STATUS": statuses(db),
             "WORKERS": server.rows(db, "SELECT WORKER_ID, WORKER_NAME AS FULL_NAME FROM WORKERS ORDER BY WORKER_NAME"),
             "CLOSEST_CLIENT_ID": closest_client(db, p.get("latitude"), p.get("longitude")),
             "CAN_LOCK_ORDER_DOC": "T" if user.get("ADMIN") else "F", "ORDER_DETS": []}
    o = server.one(db, "SELECT O.*, COALESCE(U.FULL_NAME, '') AS CREATOR, COALESCE(G.WORKER_NAME, '') AS GIVER,"
                       " COALESCE(A.WORKER_NAME, '') AS ACCEPTER FROM ORDER_DOCS O LEFT JOIN USERS U ON U.USER_ID = O.USER_ID"
                       " LEFT JOIN WORKERS G ON G.WORKER_ID = O.GIVE_WORKER_ID LEFT JOIN WORKERS A"
                       " ON A.WORKER_ID = O.ACCEPTED_WORKER_ID WHERE O.ORDER_DOC_ID = ?", (oid,))
    if oid and not o:
        return {"ERROR": "1", "MESSAGE": "no such order"}
    if not o:
        return reply
    if user and o["USER_ID"] == user.get("USER_ID"):  # admins and the order's author may lock it
        reply["CAN_LOCK_ORDER_DOC"] = "T"
    reply["ORDER_DOC"] = {
        "CLIENT_ID": o["CLIENT_ID"], "MANAGER_ID": o["MANAGER_ID"], "CURRENT_ORDER_STATUS_ID": o["CURRENT_ORDER_STATUS_ID"],
        "STOCK_NR": o["STOCK_NR"], "CLOSED": o["CLOSED"], "USER_INFO": "%s %s" % (o["CREATOR"], o["ENTERED"]),
        "PLANNED_DATE": o["PLANNED_DATE"], "DOC_NR": "%s-%s" % (o["DOC_SER_NR"], o["DOC_NR"]), "NOTES": o["NOTES"],
        "SIGNATURE_EXISTS": int(bool(o["SIGNED_AT"]) and os.path.exists(signature_path(oid))),
        "GIVE_WORKER_ID": server.text(o["GIVE_WORKER_ID"] or ""), "ACCEPTED_WORKER_ID": server.text(o["ACCEPTED_WORKER_ID"] or ""),
        "GIVER_FULL_NAME": o["GIVER"], "ACCEPTER_FULL_NAME": o["ACCEPTER"]}
    for d in server.rows(db, "SELECT D.*, G.CODE1, G.NAME AS L1, COALESCE(S.CLIENT_NAME, '') AS SUPPLIER_NAME,"
                             " (SELECT COUNT(*) FROM FILES F WHERE F.TYPE = 'ORDER_DET' AND F.DOCUMENT_ID = D.ORDER_DET_ID)"
                             " AS COUNT_IMG FROM ORDER_DETS D JOIN GOODS G ON G.GOOD_ID = D.GOOD_ID"
                             " LEFT JOIN CLIENTS S ON S.CLIENT_ID = D.SUPPLIER_ID WHERE D.ORDER_DOC_ID = ?"
                             " ORDER BY D.ORDER_DET_ID", (oid,)):
        got, ids = collected(db, d["ORDER_DET_ID"])
        reply["ORDER_DETS"].append({
            "ORDER_DET_ID": d["ORDER_DET_ID"], "AMOUNT": d["AMOUNT"], "CODE1": d["CODE1"], "L1": d["L1"],
            "COLOR": line_color(d, got), "IS_TITLE": "0", "NOTES": d["NOTES"], "PLANNED_DATE": d["PLANNED_DATE"],
            "DELIVERED": d["DELIVERED"], "COLLECTED": fmt(got), "GOOD_ID": d["GOOD_ID"], "BUY_DET_IDS": ids,
            "ORDERED_PREV_AMOUNT": prev_amount(db, o["CLIENT_ID"], d["GOOD_ID"], oid),
            "CONTRACT_AMOUNT": contract_amount(db, o["CLIENT_ID"], d["GOOD_ID"]), "COUNT_IMG": d["COUNT_IMG"],
            "SUPPLIER_NAME": d["SUPPLIER_NAME"]})
    return reply


def action_saveOrderDoc(db, p, body):
    """Creates (ORDER_DOC_ID 0) or updates an order's header; a locked order is left as it is.
    {"ORDER_DOC_ID": id}."""
    user = server.request_user(db, p)
    client = server.one(db, "SELECT CLIENT_ID FROM CLIENTS WHERE CLIENT_ID = ?", (intp(p, "CLIENT_ID"),))
    planned = p.get("PLANNED_DATE", "").strip()
    if not user or not client or (planned and not parse_date(planned)):
        return {"ERROR": "1", "MESSAGE": "unknown user or client, or a wrong date"}
    oid = intp(p, "ORDER_DOC_ID")
    values = (client["CLIENT_ID"], planned, intp(p, "STOCK_NR"), intp(p, "CURRENT_ORDER_STATUS_ID"), p.get("NOTES", ""),
              intp(p, "GIVE_WORKER_ID"), intp(p, "ACCEPT_WORKER_ID"))
    if oid > 0:
        o = server.one(db, "SELECT ORDER_DOC_ID, CLOSED FROM ORDER_DOCS WHERE ORDER_DOC_ID = ?", (oid,))
        if not o:
            return {"ERROR": "1", "MESSAGE": "no such order"}
        if not o["CLOSED"]:
            db.execute("UPDATE ORDER_DOCS SET CLIENT_ID = ?, PLANNED_DATE = ?, STOCK_NR = ?, CURRENT_ORDER_STATUS_ID = ?,"
                       " NOTES = ?, GIVE_WORKER_ID = ?, ACCEPTED_WORKER_ID = ? WHERE ORDER_DOC_ID = ?", values + (oid,))
        return {"ORDER_DOC_ID": str(oid)}
    t = server.now()
    nr = db.execute("SELECT COALESCE(MAX(CAST(DOC_NR AS INTEGER)), 0) + 1 FROM ORDER_DOCS WHERE DOC_SER_NR = 'PAS'").fetchone()[0]
    oid = db.execute("INSERT INTO ORDER_DOCS (CLIENT_ID, PLANNED_DATE, STOCK_NR, CURRENT_ORDER_STATUS_ID, NOTES,"
                     " GIVE_WORKER_ID, ACCEPTED_WORKER_ID, DOC_NR, USER_ID, MANAGER_ID, ENTERED, ORDER_DATE)"
                     " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                     values + (str(nr), user["USER_ID"], user["USER_ID"], t.strftime(DATE + " %H:%M"),
                               t.strftime(DATE))).lastrowid
    return {"ORDER_DOC_ID": str(oid)}


def action_deleteOrder(db, p, body):
    """Deletes an open order with nothing collected for it: {"success": 1}, else 0."""
    o = open_order(db, intp(p, "ORDER_DOC_ID"))
    if not o or db.execute("SELECT 1 FROM ORDER_COLLECTIONS C JOIN ORDER_DETS D ON D.ORDER_DET_ID = C.ORDER_DET_ID"
                           " WHERE D.ORDER_DOC_ID = ?", (o["ORDER_DOC_ID"],)).fetchone():
        return {"success": 0}
    for (det_id,) in db.execute("SELECT ORDER_DET_ID FROM ORDER_DETS WHERE ORDER_DOC_ID = ?", (o["ORDER_DOC_ID"],)).fetchall():
        delete_files(db, "ORDER_DET", det_id)
    db.execute("DELETE FROM ORDER_DETS WHERE ORDER_DOC_ID = ?", (o["ORDER_DOC_ID"],))
    db.execute("DELETE FROM ORDER_DOCS WHERE ORDER_DOC_ID = ?", (o["ORDER_DOC_ID"],))
    return {"success": 1}


def action_changeOrderStatus(db, p, body):
    """STATUS "C" locks the order, "0" unlocks it; a signed order stays locked."""
    o = server.one(db, "SELECT * FROM ORDER_DOCS WHERE ORDER_DOC_ID = ?", (intp(p, "ORDER_DOC_ID"),))
    status = p.get("STATUS", "")
    if not o or status not in ("C", "0") or o["SIGNED_AT"]:
        return {"success": 0}
    db.execute("UPDATE ORDER_DOCS SET CLOSED = ? WHERE ORDER_DOC_ID = ?", ("C" if status == "C" else "", o["ORDER_DOC_ID"]))
    return {"success": 1}


# ---------------------------------------------------------------- order lines

def action_addOrderDet(db, p, body):
    o = open_order(db, intp(p, "ORDER_DOC_ID"))
    det_id = o and add_line(db, o, intp(p, "GOOD_ID"), p.get("AMOUNT", "1"), server.request_user(db, p))
    if not det_id:
        return {"ERROR": "1", "MESSAGE": "order locked, or unknown good or amount"}
    return line_reply(db, det_id)


def action_saveOrderDet(db, p, body):
    """Saves a line (ORDER_DET_ID: AMOUNT, PLANNED_DATE, NOTES, SUPPLIER_ID) and adds the body's
    GOODS[i][GOOD_ID]/[AMOUNT] as new lines of ORDER_DOC_ID. {"ORDER_DETS": [the new lines]}."""
    o = open_order(db, intp(p, "ORDER_DOC_ID"))
    if not o:
        return {"ERROR": "1", "MESSAGE": "order locked or missing", "ORDER_DETS": []}
    det_id = intp(p, "ORDER_DET_ID")
    if det_id > 0:
        sets, args = [], []
        if num(p.get("AMOUNT", "")) > 0:
            sets, args = sets + ["AMOUNT = ?"], args + [fmt(num(p["AMOUNT"]))]
        if parse_date(p.get("PLANNED_DATE", "")):
            sets, args = sets + ["PLANNED_DATE = ?"], args + [p["PLANNED_DATE"].strip()]
        if "NOTES" in p:
            sets, args = sets + ["NOTES = ?"], args + [p["NOTES"]]
        if "SUPPLIER_ID" in p and (intp(p, "SUPPLIER_ID") == 0 or server.one(
                db, "SELECT 1 FROM CLIENTS WHERE CLIENT_ID = ?", (intp(p, "SUPPLIER_ID"),))):
            sets, args = sets + ["SUPPLIER_ID = ?"], args + [intp(p, "SUPPLIER_ID")]
        if sets:
            db.execute("UPDATE ORDER_DETS SET %s WHERE ORDER_DET_ID = ? AND ORDER_DOC_ID = ?" % ", ".join(sets),
                       args + [det_id, o["ORDER_DOC_ID"]])
    user = server.request_user(db, p)
    new = [add_line(db, o, intp(g, "GOOD_ID"), g.get("AMOUNT", "1"), user) for g in goods_params(body).values()]
    return {"ORDER_DETS": [line_reply(db, i) for i in new if i]}


def action_deleteOrderDet(db, p, body):
    """Removes a line of an open order that nothing was collected for. {"success", "position"}."""
    d = server.one(db, "SELECT D.ORDER_DET_ID, D.ORDER_DOC_ID FROM ORDER_DETS D JOIN ORDER_DOCS O"
                       " ON O.ORDER_DOC_ID = D.ORDER_DOC_ID WHERE D.ORDER_DET_ID = ? AND O.CLOSED = ''",
                   (intp(p, "ORDER_DET_ID"),))
    ok = d is not None and collected(db, d["ORDER_DET_ID"])[0] == 0
    if ok:
        delete_files(db, "ORDER_DET", d["ORDER_DET_ID"])
        db.execute("DELETE FROM ORDER_DETS WHERE ORDER_DET_ID = ?", (d["ORDER_DET_ID"],))
    return {"success": 1 if ok else 0, "position": intp(p, "position")}


def action_orderDetExtraInfo(db, p, body):
    """A line's suppliers (CLIENTS, "-" first for none), its files, and related goods: the goods
    kept as spare parts of the same cars as its good."""
    prepare(db)
    d = server.one(db, "SELECT D.*, COALESCE(C.CLIENT_NAME, '') AS SUPPLIER_NAME FROM ORDER_DETS D"
                       " LEFT JOIN CLIENTS C ON C.CLIENT_ID = D.SUPPLIER_ID WHERE D.ORDER_DET_ID = ?",
                   (intp(p, "ORDER_DET_ID"),))
    if not d:
        return {"ERROR": "1", "MESSAGE": "no such line"}
    related = []
    for g in server.rows(db, "SELECT DISTINCT G.GOOD_ID, G.NAME AS L1, G.CODE1 FROM CARS_SPARE_PARTS A"
                             " JOIN CARS_SPARE_PARTS B ON B.CAR_ID = A.CAR_ID JOIN GOODS G ON G.GOOD_ID = B.GOOD_ID"
                             " WHERE A.GOOD_ID = ? AND B.GOOD_ID <> ? ORDER BY G.NAME", (d["GOOD_ID"], d["GOOD_ID"])):
        g["IMAGE_ORIGINAL_LINK"], g["BASE64"] = good_image(db, g["GOOD_ID"])
        related.append(g)
    suppliers = [{"CLIENT_ID": "0", "CLIENT_NAME": "-"}] + server.rows(
        db, "SELECT C.CLIENT_ID, C.CLIENT_NAME FROM GOOD_SUPPLIERS S JOIN CLIENTS C ON C.CLIENT_ID = S.CLIENT_ID"
            " WHERE S.GOOD_ID = ? ORDER BY C.CLIENT_NAME", (d["GOOD_ID"],))
    custom = d["SUPPLIER_ID"] and str(d["SUPPLIER_ID"]) not in [s["CLIENT_ID"] for s in suppliers]
    files = server.rows(db, "SELECT FILE_DOCUMENT_ID, FILE_PATH FROM FILES WHERE TYPE = 'ORDER_DET' AND DOCUMENT_ID = ?"
                            " ORDER BY FILE_DOCUMENT_ID", (d["ORDER_DET_ID"],))
    for i, f in enumerate(files):
        f["NR"] = str(i + 1)
    return {"related_goods": related, "files": files, "position": intp(p, "position"), "CLIENTS": suppliers,
            "SUPPLIER_ID": d["SUPPLIER_ID"], "CUSTOM_SUPPLIER": 1 if custom else 0, "SUPPLIER_NAME": d["SUPPLIER_NAME"]}


def action_getGoodsWImages(db, p, body):
    prepare(db)
    out = server.rows(db, "SELECT GOOD_ID, NAME, CODE1 FROM GOODS WHERE SUBGROUP_ID = ? ORDER BY NAME",
                      (intp(p, "SUBGROUP_ID"),))
    for g in out:
        g["IMAGE_ORIGINAL_LINK"], g["BASE64"] = good_image(db, g["GOOD_ID"])
    return {"GOODS": out}


def action_getGoodImage(db, p, body):
    prepare(db)
    link, b64 = good_image(db, intp(p, "GOOD_ID"))
    return {"IMAGE_ORIGINAL_LINK": link, "BASE64": b64}


def action_loadYMALDets(db, p, body):
    """Suggested goods: what the order's client ordered in its other orders and this order lacks,
    with the amount last ordered, narrowed by the goods tree."""
    prepare(db)
    o = server.one(db, "SELECT * FROM ORDER_DOCS WHERE ORDER_DOC_ID = ?", (intp(p, "ORDER_DOC_ID"),))
    if not o:
        return {"dets": []}
    sql = ("SELECT G.GOOD_ID, G.CODE1, G.NAME AS L1, (SELECT D2.AMOUNT FROM ORDER_DETS D2 JOIN ORDER_DOCS O2"
           " ON O2.ORDER_DOC_ID = D2.ORDER_DOC_ID WHERE O2.CLIENT_ID = ? AND D2.GOOD_ID = G.GOOD_ID AND O2.ORDER_DOC_ID <> ?"
           " ORDER BY D2.ORDER_DET_ID DESC LIMIT 1) AS AMOUNT FROM GOODS G JOIN SUBGROUPS S ON S.ID = G.SUBGROUP_ID"
           " JOIN GROUPS R ON R.ID = S.GROUP_ID WHERE G.GOOD_ID IN (SELECT D.GOOD_ID FROM ORDER_DETS D JOIN ORDER_DOCS O"
           " ON O.ORDER_DOC_ID = D.ORDER_DOC_ID WHERE O.CLIENT_ID = ? AND O.ORDER_DOC_ID <> ?)"
           " AND G.GOOD_ID NOT IN (SELECT GOOD_ID FROM ORDER_DETS WHERE ORDER_DOC_ID = ?)")
    args = [o["CLIENT_ID"], o["ORDER_DOC_ID"], o["CLIENT_ID"], o["ORDER_DOC_ID"], o["ORDER_DOC_ID"]]
    for param, col in (("CATEGORY_ID", "R.CATEGORY_ID"), ("GROUP_ID", "R.ID"), ("SUBGROUP_ID", "S.ID")):
        if intp(p, param) > 0:
            sql, args = sql + " AND %s = ?" % col, args + [intp(p, param)]
    out = server.rows(db, sql + " ORDER BY G.NAME", args)
    for g in out:
        g["IMAGE_ORIGINAL_LINK"], g["BASE64"] = good_image(db, g["GOOD_ID"])
    return {"dets": out}


# ---------------------------------------------------------------- acceptance, spreadsheet

def action_order_pna(db, p, body):
    """Accepts the ticked lines (GOODS[BUY_DET_IDS][AMOUNT], at most what was collected), stores
    the signature as signatures/SIG_ORD_<id>.png, the notes and workers, and locks the order."""
    o = server.one(db, "SELECT * FROM ORDER_DOCS WHERE ORDER_DOC_ID = ? AND SIGNED_AT = ''", (intp(p, "ORDER_DOC_ID"),))
    form = server.parse_form(body.text, plus=True, tilde=False)
    try:
        signature = base64.b64decode(form.get("SIGNATURE", ""))
    except ValueError:
        signature = b""
    goods = goods_params(body)
    if not o or not signature or not goods:
        return {"success": 0}
    for key, g in goods.items():
        first = re.match(r"\d+", key)
        c = first and server.one(db, "SELECT C.ORDER_DET_ID FROM ORDER_COLLECTIONS C JOIN ORDER_DETS D ON D.ORDER_DET_ID ="
                                     " C.ORDER_DET_ID WHERE C.COLLECTION_ID = ? AND D.ORDER_DOC_ID = ?",
                                 (int(first.group()), o["ORDER_DOC_ID"]))
        if c:
            got = collected(db, c["ORDER_DET_ID"])[0]
            db.execute("UPDATE ORDER_DETS SET DELIVERED = ? WHERE ORDER_DET_ID = ?",
                       (fmt(max(0.0, min(num(g.get("AMOUNT", "0")), got))), c["ORDER_DET_ID"]))
    with open(signature_path(o["ORDER_DOC_ID"]), "wb") as f:
        f.write(signature)
    db.execute("UPDATE ORDER_DOCS SET SIGNED_AT = ?, CLOSED = 'C', NOTES = ?, GIVE_WORKER_ID = ?, ACCEPTED_WORKER_ID = ?"
               " WHERE ORDER_DOC_ID = ?", (server.now().strftime(DATE + " %H:%M"), p.get("NOTES", o["NOTES"]),
                                           intp(p, "GIVE_WORKER_ID"), intp(p, "ACCEPT_WORKER_ID"), o["ORDER_DOC_ID"]))
    return {"success": 1}


def xlsx(rows_):
    """A minimal .xlsx workbook (one sheet, inline strings and numbers)."""
    def cell(ref, v):
        if isinstance(v, (int, float)):
            return '<c r="%s"><v>%s</v></c>' % (ref, v)
        return '<c r="%s" t="inlineStr"><is><t>%s</t></is></c>' % (ref, escape(str(v)))
    sheet = "".join('<row r="%d">%s</row>' % (i + 1, "".join(cell("%s%d" % (chr(65 + j), i + 1), v) for j, v in enumerate(r)))
                    for i, r in enumerate(rows_))
    ns = "http://schemas.openxmlformats.org/"
    files = {
        "[Content_Types].xml": '<?xml version="1.0" encoding="UTF-8"?><Types xmlns="%spackage/2006/content-types">'
        '<Default Extension="rels" ContentType="application/vnd.openxmlformats-package.relationships+xml"/>'
        '<Default Extension="xml" ContentType="application/xml"/>'
        '<Override PartName="/xl/workbook.xml" ContentType="application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml"/>'
        '<Override PartName="/xl/worksheets/sheet1.xml" ContentType="application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml"/>'
        '</Types>' % ns,
        "_rels/.rels": '<?xml version="1.0" encoding="UTF-8"?><Relationships xmlns="%spackage/2006/relationships">'
        '<Relationship Id="rId1" Type="%sofficeDocument/2006/relationships/officeDocument" Target="xl/workbook.xml"/>'
        '</Relationships>' % (ns, ns),
        "xl/workbook.xml": '<?xml version="1.0" encoding="UTF-8"?><workbook xmlns="%sspreadsheetml/2006/main"'
        ' xmlns:r="%sofficeDocument/2006/relationships"><sheets><sheet name="Order" sheetId="1" r:id="rId1"/></sheets>'
        '</workbook>' % (ns, ns),
        "xl/_rels/workbook.xml.rels": '<?xml version="1.0" encoding="UTF-8"?><Relationships xmlns="%spackage/2006/relationships">'
        '<Relationship Id="rId1" Type="%sofficeDocument/2006/relationships/worksheet" Target="worksheets/sheet1.xml"/>'
        '</Relationships>' % (ns, ns),
        "xl/worksheets/sheet1.xml": '<?xml version="1.0" encoding="UTF-8"?><worksheet xmlns="%sspreadsheetml/2006/main">'
        '<sheetData>%s</sheetData></worksheet>' % (ns, sheet),
    }
    return files


def action_sendExcel(db, p, body):
    """No mail server here: writes the order as outbox/ORDER_<nr>.xlsx in the data folder and
    answers the client's address it would be mailed to ({"success": 1, "email"}), or
    {"error": "email"} when the client has none."""
    o = server.one(db, "SELECT O.*, C.CLIENT_NAME, C.EMAIL FROM ORDER_DOCS O JOIN CLIENTS C ON C.CLIENT_ID = O.CLIENT_ID"
                       " WHERE O.ORDER_DOC_ID = ?", (intp(p, "ORDER_DOC_ID"),))
    if not o:
        return {"error": "order"}
    if not o["EMAIL"].strip():
        return {"error": "email"}
    nr = "%s-%s" % (o["DOC_SER_NR"], o["DOC_NR"])
    table = [["Order", nr], ["Client", o["CLIENT_NAME"]], ["Planned date", o["PLANNED_DATE"]], ["Notes", o["NOTES"]], [],
             ["Code", "Good", "Amount", "Planned date", "Notes"]]
    for d in db.execute("SELECT G.CODE1, G.NAME, D.AMOUNT, D.PLANNED_DATE, D.NOTES FROM ORDER_DETS D JOIN GOODS G"
                        " ON G.GOOD_ID = D.GOOD_ID WHERE D.ORDER_DOC_ID = ? ORDER BY D.ORDER_DET_ID", (o["ORDER_DOC_ID"],)):
        table.append([d[0], d[1], int(num(d[2])) if num(d[2]).is_integer() else num(d[2]), d[3], d[4]])
    outbox = os.path.join(server.DATA_DIR, "outbox")
    os.makedirs(outbox, exist_ok=True)
    with zipfile.ZipFile(os.path.join(outbox, "ORDER_%s.xlsx" % nr), "w", zipfile.ZIP_DEFLATED) as z:
        for name, content in xlsx(table).items():
            z.writestr(name, content)
    return {"success": 1, "email": o["EMAIL"].strip()}


# ---------------------------------------------------------------- files

def delete_files(db, type_, document_id):
    for fid, path in db.execute("SELECT FILE_DOCUMENT_ID, FILE_PATH FROM FILES WHERE TYPE = ? AND DOCUMENT_ID = ?",
                                (type_, document_id)).fetchall():
        full = os.path.join(server.DATA_DIR, "files", path)
        if os.path.isfile(full):
            os.remove(full)
        db.execute("DELETE FROM FILES WHERE FILE_DOCUMENT_ID = ?", (fid,))


_other_saveTaskFile = server.ACTIONS.get("saveTaskFile")


def action_saveTaskFile(db, p, body):
    """Stores an upload (form field base64, as FileCentral posts it, or a multipart file) as
    files/<type>_<ID>_<n>.<ext> and a FILES row of that type and document. GOODS uploads go to the
    goods module's saveTaskFile when it is loaded, else also become an image of the good here.
    {"http", "FILE_DOCUMENT_ID"[, "IMAGE_ID"]}."""
    if p.get("type") == "GOODS" and _other_saveTaskFile:
        return _other_saveTaskFile(db, p, body)
    type_, doc = re.sub(r"\W", "", p.get("type", "")), intp(p, "ID")
    if body.content_type.startswith("multipart/"):
        parts = [(f, d) for _, f, d in server.multipart_parts(body) if f]
        name, data = parts[0] if parts else ("", b"")
    else:
        try:
            name, data = "upload.png", base64.b64decode(server.parse_form(body.text, plus=True, tilde=False).get("base64", ""))
        except ValueError:
            name, data = "", b""
    if not type_ or doc <= 0 or not data:
        return {"ERROR": "1", "MESSAGE": "no file, type or document"}
    user = server.request_user(db, p) or {}
    ext = (os.path.splitext(name)[1] or ".png").lower()
    n = db.execute("SELECT COUNT(*) FROM FILES WHERE TYPE = ? AND DOCUMENT_ID = ?", (type_, doc)).fetchone()[0] + 1
    path = "%s_%d_%d%s" % (type_, doc, n, ext)
    while os.path.exists(os.path.join(server.DATA_DIR, "files", path)):
        n += 1
        path = "%s_%d_%d%s" % (type_, doc, n, ext)
    with open(os.path.join(server.DATA_DIR, "files", path), "wb") as f:
        f.write(data)
    fid = db.execute("INSERT INTO FILES (TYPE, DOCUMENT_ID, FILE_PATH, USER_ID, ENTERED) VALUES (?, ?, ?, ?, ?)",
                     (type_, doc, path, user.get("USER_ID", 0), server.now().strftime(DATE + " %H:%M"))).lastrowid
    if type_ == "GOODS":
        image = db.execute("INSERT INTO IMAGES (GOOD_ID, IMAGE_PATH, IMAGE_ORDER) VALUES (?, ?, ?)",
                           (doc, "data/files/" + path, str(n))).lastrowid
        return {"http": "data/files/" + path, "FILE_DOCUMENT_ID": str(doc), "IMAGE_ID": str(image)}
    return {"http": path, "FILE_DOCUMENT_ID": str(fid)}


def action_deleteFile(db, p, body):
    f = server.one(db, "SELECT * FROM FILES WHERE FILE_DOCUMENT_ID = ?", (intp(p, "FILE_DOCUMENT_ID"),))
    if not f:
        return {"success": 0}
    full = os.path.join(server.DATA_DIR, "files", f["FILE_PATH"])
    if os.path.isfile(full):
        os.remove(full)
    db.execute("DELETE FROM FILES WHERE FILE_DOCUMENT_ID = ?", (f["FILE_DOCUMENT_ID"],))
    return {"success": 1}
