"""Goods, stock moves and loadup actions of the stand-in (goodedit, stockFragment, moveFragment, loadup).
Tables: schema.sql (GOODS, STOCK, IMAGES) and schema_goods.sql (GOOD_SER_NRS, MOVES, LOADUP_LINES,
LOADING_DOCS)."""
import os
import re

import server

GOOD_TEXT = ("CODE1", "CODE2", "CODE3", "CODE4", "CODE5", "NAME")
PRICES = ("OUR_PRICE_CURRENCY", "GOOD_SELL_PRICE", "PROFIT_PERCENT")


def number(value):
    """A decimal as the app types or formats it ("7.50", "7,50"), or None."""
    try:
        return float((value or "").strip().replace(",", "."))
    except ValueError:
        return None


def amount_text(value):
    return str(int(value)) if float(value).is_integer() else str(round(value, 4))


def stock_amount(db, stock_nr, good_id):
    r = server.one(db, "SELECT AMOUNT FROM STOCK WHERE STOCK_NR = ? AND GOOD_ID = ?", (stock_nr, good_id))
    return (number(r["AMOUNT"]) or 0.0) if r else 0.0


def add_stock(db, stock_nr, good_id, delta):
    new = stock_amount(db, stock_nr, good_id) + delta
    db.execute("INSERT INTO STOCK (STOCK_NR, GOOD_ID, AMOUNT) VALUES (?, ?, ?) ON CONFLICT (STOCK_NR, GOOD_ID)"
               " DO UPDATE SET AMOUNT = excluded.AMOUNT", (stock_nr, good_id, amount_text(new)))


def move(db, user, client_id, stock_from, stock_to, good_id, amount, ser_nr=""):
    add_stock(db, stock_from, good_id, -amount)
    add_stock(db, stock_to, good_id, amount)
    db.execute("INSERT INTO MOVES (USER_ID, CLIENT_ID, STOCK_NR_FROM, STOCK_NR_TO, GOOD_ID, AMOUNT, SER_NR, ENTERED)"
               " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", ((user or {}).get("USER_ID", 0), client_id, stock_from, stock_to,
                                                   good_id, amount_text(amount), ser_nr, server.now().isoformat(" ")))


# ---------------------------------------------------------------- goodedit

def action_saveGood(db, p, body):
    """goodedit's save: GOOD_ID 0 makes a new good in SUBGROUP_ID, else the good is updated (a
    SUBGROUP_ID of 0 keeps its subgroup). Read as {"response": {"success": "1"|"0", ...}}."""
    def fail(message):
        return {"response": {"success": "0", "MESSAGE": message}}
    user = server.request_user(db, p)
    if user is None or (user["CAN_EDIT_GOODS"] != "1" and not user["ADMIN"]):
        return fail("not allowed to edit goods")
    if not p.get("NAME", "").strip():
        return fail("name missing")
    prices = {k: number(p.get(k)) for k in PRICES}
    if any(v is None or v < 0 for k, v in prices.items() if k != "PROFIT_PERCENT") or prices["PROFIT_PERCENT"] is None:
        return fail("prices must be numbers")
    good_id = int(p["GOOD_ID"]) if p.get("GOOD_ID", "").isdigit() else 0
    subgroup = int(p["SUBGROUP_ID"]) if p.get("SUBGROUP_ID", "").isdigit() else 0
    values = {k: p.get(k, "").strip() for k in GOOD_TEXT}
    values.update({"OUR_PRICE_CURRENCY": "%.2f" % prices["OUR_PRICE_CURRENCY"], "OUR_PRICE": "%.2f" % prices["OUR_PRICE_CURRENCY"],
                   "GOOD_SELL_PRICE": "%.2f" % prices["GOOD_SELL_PRICE"], "PROFIT_PERCENT": "%.2f" % prices["PROFIT_PERCENT"]})
    if p.get("PRICE_TYPE") in ("radio_price_type_c", "radio_price_type_p"):
        values["PRICE_TYPE"] = p["PRICE_TYPE"]
    if subgroup and not server.one(db, "SELECT 1 FROM SUBGROUPS WHERE ID = ?", (subgroup,)):
        return fail("unknown subgroup")
    if good_id:
        if not server.one(db, "SELECT 1 FROM GOODS WHERE GOOD_ID = ?", (good_id,)):
            return fail("unknown good")
        if subgroup:
            values["SUBGROUP_ID"] = subgroup
        db.execute("UPDATE GOODS SET " + ", ".join(k + " = ?" for k in values) + " WHERE GOOD_ID = ?",
                   list(values.values()) + [good_id])
    else:
        if not subgroup:
            return fail("a new good needs a subgroup")
        values["SUBGROUP_ID"] = subgroup
        good_id = db.execute("INSERT INTO GOODS (" + ", ".join(values) + ") VALUES (" + ", ".join("?" * len(values)) + ")",
                             list(values.values())).lastrowid
    return {"response": {"success": "1", "GOOD_ID": str(good_id)}}


_other_saveTaskFile = server.ACTIONS.get("saveTaskFile")


def action_saveTaskFile(db, p, body):
    """Uploads of type GOODS (goodedit's UploadImage): the picture is stored as
    data/good_<id>/m/<name> and data/good_<id>/xl/<name> and listed in IMAGES. Read as a top-level
    object with http (the path), IMAGE_ID and FILE_DOCUMENT_ID (the good). Other types go to the
    saveTaskFile of the module that handles them."""
    if p.get("type") != "GOODS":
        if _other_saveTaskFile:
            return _other_saveTaskFile(db, p, body)
        return {"error": "unknown upload type"}
    good_id = int(p["GOOD_ID"]) if p.get("GOOD_ID", "").isdigit() else 0
    if not server.one(db, "SELECT 1 FROM GOODS WHERE GOOD_ID = ?", (good_id,)):
        return {"error": "unknown good"}
    files = [(f, data) for _, f, data in server.multipart_parts(body) if f is not None and data]
    if not files:
        return {"error": "no file"}
    filename, data = files[0]
    image_id = (db.execute("SELECT COALESCE(MAX(IMAGE_ID), 0) + 1 FROM IMAGES").fetchone()[0])
    base = re.sub(r"[^A-Za-z0-9._-]", "_", os.path.basename(filename.replace("\\", "/"))) or "image.png"
    name = "%d_%s" % (image_id, base)
    for size in ("m", "xl"):
        folder = os.path.join(server.DATA_DIR, "good_%d" % good_id, size)
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, name), "wb") as f:
            f.write(data)
    path = "data/good_%d/xl/%s" % (good_id, name)
    db.execute("INSERT INTO IMAGES (IMAGE_ID, GOOD_ID, IMAGE_PATH, IMAGE_ORDER) VALUES (?, ?, ?, ?)",
               (image_id, good_id, path, str(image_id)))
    return {"http": path, "IMAGE_ID": str(image_id), "FILE_DOCUMENT_ID": str(good_id)}


# ---------------------------------------------------------------- moves

def posted_goods(body):
    """{good_id: amount text} from "&GOODS[id][GOOD_ID]=id&GOODS[id][AMOUNT]=n" and the SER_NR[x] names."""
    goods, sers = {}, []
    for key, value in body.items():
        m = re.fullmatch(r"GOODS\[(\d+)\]\[AMOUNT\]", key)
        if m:
            goods[int(m.group(1))] = value
        m = re.fullmatch(r"SER_NR\[(.+)\]", key)
        if m:
            sers.append(m.group(1))
    return goods, sers


def stocks_of(db, p):
    ids = []
    for key in ("STOCK_NR_FROM_ID", "STOCK_NR_TO_ID"):
        value = p.get(key, "")
        ids.append(int(value) if value.isdigit() and server.one(
            db, "SELECT 1 FROM STOCKS WHERE STOCK_NAME_ID = ?", (int(value),)) else 0)
    return ids


def action_getGoodsSerNr(db, p, body):
    """The serial numbers of the posted serial-numbered goods that lie in STOCK_NR_FROM_ID, as a
    top-level JSON array of strings (stockFragment's serial dialog)."""
    goods, _ = posted_goods(body)
    stock_from, _ = stocks_of(db, p)
    if not goods:
        return []
    marks = ", ".join("?" * len(goods))
    return [r[0] for r in db.execute("SELECT S.SER_NR FROM GOOD_SER_NRS S JOIN GOODS G ON G.GOOD_ID = S.GOOD_ID"
                                     " WHERE G.IS_SER_NR = 'T' AND S.STOCK_NR = ? AND S.GOOD_ID IN (" + marks + ")"
                                     " ORDER BY S.SER_NR", [stock_from] + list(goods))]


def action_postMove(db, p, body):
    """Moves the posted goods (and serial numbers) from STOCK_NR_FROM_ID to STOCK_NR_TO_ID. Read as a
    top-level object whose "error" is "" on success. All or nothing: any bad line refuses the move."""
    user = server.request_user(db, p)
    goods, sers = posted_goods(body)
    stock_from, stock_to = stocks_of(db, p)
    client = p.get("CLIENT_ID", "")
    if user is None:
        return {"error": "unknown user"}
    if not stock_from or not stock_to:
        return {"error": "unknown stock"}
    if stock_from == stock_to:
        return {"error": "the stocks are the same"}
    if not goods and not sers:
        return {"error": "nothing to move"}
    lines = []
    for good_id, text_ in goods.items():
        good = server.one(db, "SELECT NAME, IS_SER_NR FROM GOODS WHERE GOOD_ID = ?", (good_id,))
        amount = number(text_)
        if good is None:
            return {"error": "unknown good %d" % good_id}
        if good["IS_SER_NR"] == "T":
            return {"error": "%s needs its serial numbers" % good["NAME"]}
        if amount is None or amount <= 0:
            return {"error": "wrong amount for %s" % good["NAME"]}
        if amount > stock_amount(db, stock_from, good_id):
            return {"error": "not enough %s in stock" % good["NAME"]}
        lines.append((good_id, amount))
    for ser in sers:
        if not server.one(db, "SELECT 1 FROM GOOD_SER_NRS WHERE SER_NR = ? AND STOCK_NR = ?", (ser, stock_from)):
            return {"error": "serial number %s is not in the stock" % ser}
    client_id = int(client) if client.isdigit() else 0
    for good_id, amount in lines:
        move(db, user, client_id, stock_from, stock_to, good_id, amount)
    for ser in sers:
        good_id = server.one(db, "SELECT GOOD_ID FROM GOOD_SER_NRS WHERE SER_NR = ?", (ser,))["GOOD_ID"]
        move(db, user, client_id, stock_from, stock_to, good_id, 1, ser)
        db.execute("UPDATE GOOD_SER_NRS SET STOCK_NR = ? WHERE SER_NR = ?", (stock_to, ser))
    return {"error": "", "MOVED": str(len(lines) + len(sers))}


# ---------------------------------------------------------------- loadup

def loadup_doc(db, user, day):
    return server.one(db, "SELECT * FROM LOADING_DOCS WHERE DAY = ? AND STOCK_NR = ?", (day, user["USER_STOCK_ID"] or 0))


def action_getLoadup(db, p, body):
    """The day's (today=dd.MM.yyyy) lines to load onto the user's stock, sorted by client, with the
    loading document: {DOC_NR ("-" = none yet), LOADING_DOC_STATUS ("0" open, "C" ended), SELL_DETS}."""
    user = server.request_user(db, p)
    if user is None:
        return {"error": "unknown user"}
    day = p.get("today", "")
    doc = loadup_doc(db, user, day)
    dets = server.rows(db, "SELECT C.CLIENT_NAME, C.CLIENT_NR, L.SELL_DET_ID, G.NAME AS L1, G.CODE1,"
                           " L.SELL_PRICE_WO_DISCOUNT, L.AMOUNT, L.GOOD_ID, L.CHANGE_STATUS, L.LOADED_UP, L.FROM_STOCK_NR"
                           " FROM LOADUP_LINES L JOIN CLIENTS C ON C.CLIENT_ID = L.CLIENT_ID JOIN GOODS G ON G.GOOD_ID = L.GOOD_ID"
                           " WHERE L.DAY = ? AND L.STOCK_NR = ? ORDER BY C.CLIENT_NAME, L.SELL_DET_ID",
                       (day, user["USER_STOCK_ID"] or 0))
    for d in dets:
        d["IN_STOCK"] = str(int(stock_amount(db, int(d.pop("FROM_STOCK_NR")), int(d["GOOD_ID"]))))
        d["CAN_RETRIEVE"] = d["LOADED_UP"]
    return {"DOC_NR": doc["DOC_NR"] if doc else "-", "LOADING_DOC_STATUS": doc["STATUS"] if doc else "0", "SELL_DETS": dets}


def action_loadupGood(db, p, body):
    """STATUS ADD loads a line's goods from its source stock onto the user's stock (opening the day's
    loading document), REMOVE puts them back. Read as {position, LOADING_DOC, GOOD_ID, AMOUNT, STATUS,
    SELL_DET_ID}; a refusal has "error" and no position."""
    user = server.request_user(db, p)
    if user is None or not user["USER_STOCK_ID"]:
        return {"error": "no stock for the user"}
    day, status = p.get("today", ""), p.get("STATUS", "")
    line = server.one(db, "SELECT * FROM LOADUP_LINES WHERE SELL_DET_ID = ? AND DAY = ? AND STOCK_NR = ?",
                      (p.get("SELL_DET_ID", ""), day, user["USER_STOCK_ID"]))
    if line is None or status not in ("ADD", "REMOVE"):
        return {"error": "unknown line"}
    if line["CHANGE_STATUS"] not in ("S", "M"):
        return {"error": "the line can not be changed"}
    doc = loadup_doc(db, user, day)
    if doc and doc["STATUS"] != "0":
        return {"error": "the loading document is ended"}
    stock, source, good = user["USER_STOCK_ID"], line["FROM_STOCK_NR"], line["GOOD_ID"]
    if status == "ADD":
        if line["LOADED_UP"]:
            return {"error": "already loaded"}
        if stock_amount(db, source, good) < line["AMOUNT"]:
            return {"error": "not enough in stock"}
        if doc is None:
            n = db.execute("SELECT COUNT(*) FROM LOADING_DOCS").fetchone()[0] + 1
            db.execute("INSERT INTO LOADING_DOCS (DOC_NR, DAY, STOCK_NR, USER_ID) VALUES (?, ?, ?, ?)",
                       ("IK-%04d" % n, day, stock, user["USER_ID"]))
            doc = loadup_doc(db, user, day)
        move(db, user, line["CLIENT_ID"], source, stock, good, line["AMOUNT"])
        db.execute("UPDATE LOADUP_LINES SET LOADED_UP = AMOUNT WHERE SELL_DET_ID = ?", (line["SELL_DET_ID"],))
    else:
        if not line["LOADED_UP"] or doc is None:
            return {"error": "not loaded"}
        if stock_amount(db, stock, good) < line["LOADED_UP"]:
            return {"error": "not enough in the user's stock"}
        move(db, user, line["CLIENT_ID"], stock, source, good, line["LOADED_UP"])
        db.execute("UPDATE LOADUP_LINES SET LOADED_UP = 0 WHERE SELL_DET_ID = ?", (line["SELL_DET_ID"],))
    position = p.get("position", "0")
    return {"position": int(position) if position.isdigit() else 0, "LOADING_DOC": doc["DOC_NR"], "GOOD_ID": str(good),
            "AMOUNT": line["AMOUNT"], "STATUS": status, "SELL_DET_ID": str(line["SELL_DET_ID"])}


def action_endLoadup(db, p, body):
    """Ends the day's (date=dd.MM.yyyy) loading document of the user's stock."""
    user = server.request_user(db, p)
    doc = loadup_doc(db, user, p.get("date", "")) if user else None
    if doc is None or doc["STATUS"] != "0":
        return server.response([{"ERROR": "1", "MESSAGE": "no open loading document"}])
    db.execute("UPDATE LOADING_DOCS SET STATUS = 'C', ENDED = ? WHERE LOADING_DOC_ID = ?",
               (server.now().isoformat(" "), doc["LOADING_DOC_ID"]))
    return server.response([{"ERROR": "0", "DOC_NR": doc["DOC_NR"]}])
