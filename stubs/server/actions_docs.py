"""Sell and buy documents: sellDocFindFragment, sell_docedit, sell_detedit,
buyDocFindFragment, buy_docedit, buy_detedit and BuyCollectActivity.

A sell document is a SERVICES row and its lines SERVICES_DETS rows (schema_docs.sql adds the
document columns); buy documents are BUY_DOCS / BUY_DETS. Saves answer {"response": {"success": s}}:
"1" = saved, a number above 1 = the id of a new document, "0" = refused. Dates are dd.MM.yyyy.
"""
import datetime
import re

import server
from server import one, rows, text, response


# ---------------------------------------------------------------- helpers

def num(value, default=None):
    """A float from the app's text ("1,5" too), or default when it is not a number."""
    try:
        return float(str(value).strip().replace(",", "."))
    except (TypeError, ValueError):
        return default


def fmt(value):
    """Amounts without needless zeros: 5.0 -> "5", 2.50 -> "2.5"."""
    s = "%.3f" % value
    return s.rstrip("0").rstrip(".") if "." in s else s


def money(value):
    return "%.2f" % (value + 1e-9)


def int_param(p, key):
    value = (p.get(key) or "").strip()
    return int(value) if re.fullmatch(r"-?\d+", value) else 0


def valid_date(value):
    try:
        datetime.datetime.strptime(value or "", "%d.%m.%Y")
        return True
    except ValueError:
        return False


def date_key(col):
    """SQL giving yyyymmdd of a dd.MM.yyyy column, so dates compare in calendar order."""
    return "(substr(%s, 7, 4) || substr(%s, 4, 2) || substr(%s, 1, 2))" % (col, col, col)


def date_filters(p, col, start_key, end_key):
    sql, args = "", []
    for key, op in ((start_key, ">="), (end_key, "<=")):
        value = (p.get(key) or "").strip()
        if valid_date(value):
            sql += " AND %s %s ?" % (date_key(col), op)
            args.append(value[6:10] + value[3:5] + value[0:2])
    return sql, args


def success(value):
    return response({"success": text(value)})


def change_stock(db, stock_nr, good_id, delta):
    """Adds delta to the good's amount in the stock; returns the STOCK row id (0 for no stock)."""
    if not stock_nr or not one(db, "SELECT 1 FROM STOCKS WHERE STOCK_NAME_ID = ?", (stock_nr,)):
        return 0
    row = one(db, "SELECT STOCK_ID, AMOUNT FROM STOCK WHERE STOCK_NR = ? AND GOOD_ID = ?", (stock_nr, good_id))
    if row is None:
        return db.execute("INSERT INTO STOCK (STOCK_NR, GOOD_ID, AMOUNT) VALUES (?, ?, ?)",
                          (stock_nr, good_id, fmt(delta))).lastrowid
    db.execute("UPDATE STOCK SET AMOUNT = ? WHERE STOCK_ID = ?", (fmt((num(row["AMOUNT"], 0)) + delta), row["STOCK_ID"]))
    return row["STOCK_ID"]


def vat_percent(db, pvn_id):
    r = one(db, "SELECT PVN_PERCENT FROM PVN_VALUE WHERE PVN_ID = ?", (pvn_id,))
    return num(r["PVN_PERCENT"], 0) if r else 0


# ---------------------------------------------------------------- sell documents

SELL_LINES = ("SELECT D.*, G.CODE1, G.NAME AS GOOD_NAME, G.BARCODE, G.MEASURE_ID AS GOOD_MEASURE_ID,"
              " COALESCE(P.PVN_PERCENT, '0') AS PVN_PERCENT, COALESCE(S.STOCK_NAME, '') AS STOCK_NAME,"
              " TRIM(COALESCE(C.CAR_MARKA || ' ' || C.CAR_MODELIS || ' ' || C.CAR_NR, '')) AS CAR"
              " FROM SERVICES_DETS D JOIN GOODS G ON G.GOOD_ID = D.GOOD_ID"
              " LEFT JOIN PVN_VALUE P ON P.PVN_ID = D.PVN_ID LEFT JOIN STOCKS S ON S.STOCK_NAME_ID = D.STOCK_NR"
              " LEFT JOIN CARS C ON C.CAR_ID = D.CAR_ID WHERE D.SELL_DOC_ID = ? ORDER BY D.SELL_DET_ID")


def line_totals(amount, price, discount, percent):
    net = num(amount, 0) * num(price, 0) * (1 - num(discount, 0) / 100)
    return net, net * (1 + max(num(percent, 0), 0) / 100)


def sell_totals(db, doc_id):
    total = total_vat = 0.0
    for d in db.execute(SELL_LINES, (doc_id,)):
        net, gross = line_totals(d["AMOUNT"], d["SELL_PRICE_WO_DISCOUNT"], d["DISCOUNT"], d["PVN_PERCENT"])
        total, total_vat = total + net, total_vat + gross
    return total, total_vat


def doc_filters(p, alias, kind):
    """The document finders' filters: CLIENT_NAME (part of the name), START/END_<kind>_DATE,
    DOC_TYPE and DOC_NR (part of series-number), as SQL on the document alias and its client C."""
    sql, args = "", []
    if p.get("CLIENT_NAME", "").strip():
        sql, args = sql + " AND C.CLIENT_NAME LIKE ?", args + ["%" + p["CLIENT_NAME"].strip() + "%"]
    dsql, dargs = date_filters(p, "%s.%s_DATE" % (alias, kind), "START_%s_DATE" % kind, "END_%s_DATE" % kind)
    sql, args = sql + dsql, args + dargs
    if p.get("DOC_TYPE", "").strip():
        sql, args = sql + " AND %s.DOC_TYPE = ?" % alias, args + [p["DOC_TYPE"].strip()]
    if p.get("DOC_NR", "").strip():
        sql, args = sql + " AND (%s.DOC_SER_NR || '-' || %s.DOC_NR) LIKE ?" % (alias, alias), args + ["%" + p["DOC_NR"].strip() + "%"]
    return sql, args


def action_getSellDocs(db, p, body):
    """Filters: CLIENT_NAME (part of the name), START/END_SELL_DATE, DOC_TYPE, DOC_NR (part of
    series-number); W_PVN is the total with VAT."""
    sql, args = doc_filters(p, "S", "SELL")
    out = rows(db, "SELECT S.SELL_DOC_ID, S.SELL_DATE, S.DOC_NR, S.DOC_SER_NR, S.DOC_TYPE, C.CLIENT_NAME"
                   " FROM SERVICES S JOIN CLIENTS C ON C.CLIENT_ID = S.CLIENT_ID WHERE S.DOC_TYPE <> ''" + sql +
               " ORDER BY " + date_key("S.SELL_DATE") + " DESC, S.SELL_DOC_ID DESC", args)
    for doc in out:
        total, total_vat = sell_totals(db, doc["SELL_DOC_ID"])
        doc["GRAND_TOTAL"], doc["W_PVN"] = money(total), money(total_vat)
    return response(out)


def action_getSellDoc(db, p, body):
    doc_id = int_param(p, "SELL_DOC_ID")
    doc = one(db, "SELECT S.*, C.CLIENT_NAME, TRIM(COALESCE(R.CAR_MARKA || ' ' || R.CAR_MODELIS || ' ' || R.CAR_NR, ''))"
                  " AS CAR FROM SERVICES S JOIN CLIENTS C ON C.CLIENT_ID = S.CLIENT_ID"
                  " LEFT JOIN CARS R ON R.CAR_ID = S.CAR_ID WHERE S.SELL_DOC_ID = ?", (doc_id,))
    if doc is None:
        return response([])
    checked = {r[0] for r in db.execute("SELECT WORKER_ID FROM SELL_DOC_WORKERS WHERE SELL_DOC_ID = ?", (doc_id,))}
    workers = [{"WORKER_ID": text(w[0]), "WORKER_NAME": w[1], "CHECKED": int(w[0] in checked)}   # CHECKED: an int
               for w in db.execute("SELECT WORKER_ID, WORKER_NAME FROM WORKERS ORDER BY WORKER_NAME")]
    lines = []
    for d in db.execute(SELL_LINES, (doc_id,)):
        measure_id = d["MEASURE_ID"] or d["GOOD_MEASURE_ID"]
        measure = one(db, "SELECT DEFAULT_NAME FROM MEASURES WHERE MEASURE_ID = ?", (measure_id,))
        net, _ = line_totals(d["AMOUNT"], d["SELL_PRICE_WO_DISCOUNT"], d["DISCOUNT"], d["PVN_PERCENT"])
        start_date, _, start_time = d["WORK_START"].partition(" ")
        end_date, _, end_time = d["WORK_END"].partition(" ")
        lines.append({
            "SELL_DET_ID": text(d["SELL_DET_ID"]), "GOOD_ID": text(d["GOOD_ID"]),
            "CODE": d["CODE"] or d["CODE1"], "NAME": d["NAME"] or d["GOOD_NAME"], "BARCODE": d["BARCODE"],
            "AMOUNT": d["AMOUNT"], "SELL_PRICE_WO_DISCOUNT": d["SELL_PRICE_WO_DISCOUNT"], "DISCOUNT": d["DISCOUNT"],
            "PVN_RATE": text(d["PVN_PERCENT"]), "PRICE": money(net),
            "MEASURE_ID": text(measure_id), "MEASURE_L1": measure["DEFAULT_NAME"] if measure else "",
            "STOCK_NR": text(d["STOCK_NR"]), "STOCK_ID": text(d["STOCK_ID"]), "STOCK_NAME": d["STOCK_NAME"],
            "WORK_START_DATE": start_date, "WORK_START_TIME": start_time,
            "WORK_END_DATE": end_date, "WORK_END_TIME": end_time, "SELL_DET_NOTES": d["SELL_DET_NOTES"],
            "CAR_ID": text(d["CAR_ID"]), "CAR": d["CAR"], "COMPLETION_STATUS": d["COMPLETION_STATUS"],
            "BATCH_NUMBER": d["BATCH_NUMBER"],
            "WORKER_LIST": ",".join(text(w[0]) for w in db.execute(
                "SELECT WORKER_ID FROM SELL_DET_WORKERS WHERE SELL_DET_ID = ? ORDER BY WORKER_ID", (d["SELL_DET_ID"],))),
        })
    total, total_vat = sell_totals(db, doc_id)
    return response([{
        "SELL_DOC_ID": text(doc_id), "DOC_NR": doc["DOC_NR"], "DOC_SER_NR": doc["DOC_SER_NR"],
        "DOC_TYPE": doc["DOC_TYPE"], "DOC_PAY_TYPE": doc["DOC_PAY_TYPE"], "TASK_TYPE": doc["TASK_TYPE"],
        "CLIENT_ID": text(doc["CLIENT_ID"]), "CLIENT_NAME": doc["CLIENT_NAME"], "NOTES": doc["NOTES"],
        "SELL_DATE": doc["SELL_DATE"], "CAR_ID": text(doc["CAR_ID"]), "CAR": doc["CAR"],
        "CLIENT_COMPLAINT": doc["CLIENT_COMPLAINT"],
        "WORK_START_DATE": doc["DATE_START"], "WORK_END_DATE": doc["DATE_END"],
        "WORK_START_HOURS": doc["TIME_START"], "WORK_END_HOURS": doc["TIME_END"],
        "STOCK_NR": doc["STOCK_NR"], "PVN_ID": doc["PVN_ID"], "ORDER_STATUS_ID": doc["ORDER_STATUS_ID"],  # ints
        "SELL_DOC_WORKERS": workers, "SELL_DETS": lines,
        "GRAND_TOTAL": money(total), "W_PVN": money(total_vat),
    }])


def next_doc_nr(db, table, doc_type, stock_nr, ser_nr):
    """One more than the highest trailing number of the type's documents with this series."""
    high = 0
    for r in db.execute("SELECT DOC_NR FROM %s WHERE DOC_TYPE = ? AND DOC_SER_NR = ?" % table, (doc_type, ser_nr)):
        m = re.search(r"(\d+)$", r[0] or "")
        high = max(high, int(m.group(1))) if m else high
    return "%04d" % (high + 1)


def action_getDocNr(db, p, body):
    """The next number of a document type in a stock: series = type + stock number."""
    doc_type, stock_nr = p.get("DOC_TYPE", "").strip(), int_param(p, "STOCK_NR")
    if not one(db, "SELECT 1 FROM DOC_TYPES WHERE ABR = ?", (doc_type,)):
        return response([])
    ser_nr = doc_type + (text(stock_nr) if stock_nr > 0 else "")
    return response([{"SER_NR": ser_nr, "NUMBER": next_doc_nr(db, "SERVICES", doc_type, stock_nr, ser_nr)}])


def pvn_id_of(db, value):
    """The document's VAT: a PVN_ID; 0 or none stands for the first (default) rate."""
    value = int(num(value, 0))
    if value and one(db, "SELECT 1 FROM PVN_VALUE WHERE PVN_ID = ?", (value,)):
        return value
    first = one(db, "SELECT MIN(PVN_ID) AS ID FROM PVN_VALUE")
    return first["ID"] if first else None


def action_saveSellDoc(db, p, body):
    doc_id, client_id = int_param(p, "SELL_DOC_ID"), int_param(p, "CLIENT_ID")
    doc_type = p.get("DOC_TYPE", "").strip()
    user = server.request_user(db, p)
    if (not one(db, "SELECT 1 FROM CLIENTS WHERE CLIENT_ID = ?", (client_id,))
            or not one(db, "SELECT 1 FROM DOC_TYPES WHERE ABR = ? AND DOCUMENT_TYPE = 'SELL'", (doc_type,))
            or not valid_date(p.get("SELL_DATE")) or user is None
            or doc_id and not one(db, "SELECT 1 FROM SERVICES WHERE SELL_DOC_ID = ?", (doc_id,))):
        return success(0)
    stock_nr = int_param(p, "STOCK_NR")
    ser_nr, doc_nr = p.get("DOC_SER_NR", "").strip(), p.get("DOC_NR", "").strip()
    doc_nr = doc_nr or next_doc_nr(db, "SERVICES", doc_type, stock_nr, ser_nr)
    if one(db, "SELECT 1 FROM SERVICES WHERE DOC_TYPE = ? AND DOC_SER_NR = ? AND DOC_NR = ? AND SELL_DOC_ID <> ?",
           (doc_type, ser_nr, doc_nr, doc_id)):
        return success(0)        # the number is taken
    values = {
        "DOC_TYPE": doc_type, "DOC_SER_NR": ser_nr, "DOC_NR": doc_nr, "CLIENT_ID": client_id,
        "CAR_ID": int_param(p, "CAR_ID"), "NOTES": p.get("NOTES", ""), "SELL_DATE": p["SELL_DATE"],
        "DATE_START": p.get("START_DATE", ""), "DATE_END": p.get("END_DATE", ""),
        "TIME_START": p.get("START_TIME", ""), "TIME_END": p.get("END_TIME", ""),
        "CLIENT_COMPLAINT": p.get("CAR_NOTES", ""), "DOC_PAY_TYPE": p.get("DOC_PAY_TYPE", ""),
        "STOCK_NR": stock_nr, "PVN_ID": pvn_id_of(db, p.get("PVN_RATE")), "TASK_TYPE": p.get("TASK_TYPE", ""),
        "ORDER_STATUS_ID": int_param(p, "ORDER_STATUS_ID"),
    }
    if int_param(p, "taskID"):
        values["TASK_QUEUE_ID"] = int_param(p, "taskID")
    if doc_id:
        db.execute("UPDATE SERVICES SET " + ", ".join(k + " = ?" for k in values) + " WHERE SELL_DOC_ID = ?",
                   list(values.values()) + [doc_id])
        result = 1
    else:
        values["USER_ID"] = user["USER_ID"]
        result = doc_id = db.execute("INSERT INTO SERVICES (SELL_DOC_ID, " + ", ".join(values) + ") VALUES ("
                                     "(SELECT MAX(COALESCE(MAX(SELL_DOC_ID), 0) + 1, 2) FROM SERVICES), " +
                                     ", ".join("?" * len(values)) + ")", list(values.values())).lastrowid
    if "SELL_DOC_WORKER_ID" in p:
        db.execute("DELETE FROM SELL_DOC_WORKERS WHERE SELL_DOC_ID = ?", (doc_id,))
        for worker in {int(w) for w in p["SELL_DOC_WORKER_ID"].split(",") if w.strip().isdigit()}:
            if one(db, "SELECT 1 FROM WORKERS WHERE WORKER_ID = ?", (worker,)):
                db.execute("INSERT INTO SELL_DOC_WORKERS VALUES (?, ?)", (doc_id, worker))
    return success(result)


def drop_sell_lines(db, where, args):
    """Deletes lines (their times, workers) and gives their amounts back to the stock."""
    for d in db.execute("SELECT SELL_DET_ID, GOOD_ID, AMOUNT, STOCK_ID FROM SERVICES_DETS WHERE " + where, args).fetchall():
        if d["STOCK_ID"]:
            stock = one(db, "SELECT STOCK_NR FROM STOCK WHERE STOCK_ID = ?", (d["STOCK_ID"],))
            if stock:
                change_stock(db, stock["STOCK_NR"], d["GOOD_ID"], num(d["AMOUNT"], 0))
        for table in ("SERVICES_TIMES", "SELL_DET_WORKERS", "SERVICES_DETS"):
            db.execute("DELETE FROM %s WHERE SELL_DET_ID = ?" % table, (d["SELL_DET_ID"],))


def action_deleteSellDoc(db, p, body):
    doc_id = int_param(p, "SELL_DOC_ID")
    if not one(db, "SELECT 1 FROM SERVICES WHERE SELL_DOC_ID = ?", (doc_id,)):
        return success(0)
    drop_sell_lines(db, "SELL_DOC_ID = ?", (doc_id,))
    db.execute("DELETE FROM SELL_DOC_WORKERS WHERE SELL_DOC_ID = ?", (doc_id,))
    db.execute("DELETE FROM SERVICES WHERE SELL_DOC_ID = ?", (doc_id,))
    return success(1)


def save_sell_line(db, det_id, doc_id, good, values, from_stock, stock_nr):
    """Inserts or updates a line; a product taken from stock lowers that stock by the amount."""
    stock_id = 0
    if from_stock and good["IS_PAKALPOJUMS"] != "T" and stock_nr > 0:
        stock_id = change_stock(db, stock_nr, good["GOOD_ID"], -num(values["AMOUNT"], 0))
    values.update({"STOCK_ID": stock_id, "STOCK_NR": stock_nr, "GOOD_ID": good["GOOD_ID"]})
    if det_id:
        db.execute("UPDATE SERVICES_DETS SET " + ", ".join(k + " = ?" for k in values) + " WHERE SELL_DET_ID = ?",
                   list(values.values()) + [det_id])
        return det_id
    values["SELL_DOC_ID"] = doc_id
    return db.execute("INSERT INTO SERVICES_DETS (" + ", ".join(values) + ") VALUES (" + ", ".join("?" * len(values)) + ")",
                      list(values.values())).lastrowid


def action_saveSellDet(db, p, body):
    doc_id, det_id = int_param(p, "SELL_DOC_ID"), int_param(p, "SELL_DET_ID")
    good = one(db, "SELECT * FROM GOODS WHERE GOOD_ID = ?", (int_param(p, "GOOD_ID"),))
    amount, price = num(p.get("AMOUNT")), num(p.get("SELL_PRICE_WO_DISCOUNT"))
    discount = num(p.get("DISCOUNT") or "0")
    if (good is None or amount is None or amount <= 0 or price is None or discount is None
            or not one(db, "SELECT 1 FROM SERVICES WHERE SELL_DOC_ID = ?", (doc_id,))
            or det_id and not one(db, "SELECT 1 FROM SERVICES_DETS WHERE SELL_DET_ID = ? AND SELL_DOC_ID = ?",
                                  (det_id, doc_id))):
        return success(0)
    if det_id:  # the line's old amount goes back to its stock first
        old = one(db, "SELECT D.GOOD_ID, D.AMOUNT, S.STOCK_NR FROM SERVICES_DETS D JOIN STOCK S ON S.STOCK_ID = D.STOCK_ID"
                      " WHERE D.SELL_DET_ID = ?", (det_id,))
        if old:
            change_stock(db, old["STOCK_NR"], old["GOOD_ID"], num(old["AMOUNT"], 0))

    def when(date, time):
        return (p.get(date, "").strip() + " " + p.get(time, "").strip()).strip()
    values = {
        "AMOUNT": fmt(amount), "SELL_PRICE_WO_DISCOUNT": money(price), "DISCOUNT": fmt(discount),
        "PVN_ID": pvn_id_of(db, p.get("PVN_ID")) or 0, "MEASURE_ID": int_param(p, "MEASURE_ID"),
        "NAME": "" if p.get("L1", "").strip() == good["NAME"] else p.get("L1", "").strip(),
        "CODE": "" if p.get("PRINT_CODE", "").strip() == good["CODE1"] else p.get("PRINT_CODE", "").strip(),
        "COMPLETION_STATUS": p.get("COMPLETION_STATUS_detail", ""), "SELL_DET_NOTES": p.get("SELL_DET_NOTES", ""),
        "WORK_START": when("startDate", "startTime"), "WORK_END": when("endDate", "endTime"),
        "BATCH_NUMBER": p.get("BATCH_NUMBER", ""),
    }
    if int_param(p, "FACILITY"):  # the line's car id
        values["CAR_ID"] = int_param(p, "FACILITY")
    det_id = save_sell_line(db, det_id, doc_id, good, values, p.get("ADD_FROM_STOCK") == "1", int_param(p, "STOCK_NR"))
    db.execute("DELETE FROM SELL_DET_WORKERS WHERE SELL_DET_ID = ?", (det_id,))
    for key, value in p.items():
        m = re.fullmatch(r"SELL_DET_WORKER_ID\[(\d+)\]", key)
        if m and one(db, "SELECT 1 FROM WORKERS WHERE WORKER_ID = ?", (int(m.group(1)),)):
            db.execute("INSERT OR IGNORE INTO SELL_DET_WORKERS VALUES (?, ?)", (det_id, int(m.group(1))))
    return success(1)


def action_deleteSellDet(db, p, body):
    det_id = int_param(p, "SELL_DET_ID")
    if not one(db, "SELECT 1 FROM SERVICES_DETS WHERE SELL_DET_ID = ?", (det_id,)):
        return success(0)
    drop_sell_lines(db, "SELL_DET_ID = ?", (det_id,))
    return success(1)


def action_addSellDetByBarcode(db, p, body):
    """L1 is a scanned or typed barcode (or code): one more of that good on the document, at its
    current price, taken from the document's stock when it is a product."""
    code, doc_id = p.get("L1", "").strip(), int_param(p, "SELL_DOC_ID")
    good = one(db, "SELECT * FROM GOODS WHERE ? <> '' AND (BARCODE = ? OR CODE1 = ?) ORDER BY BARCODE = ? DESC",
               (code, code, code, code))
    doc = one(db, "SELECT * FROM SERVICES WHERE SELL_DOC_ID = ?", (doc_id,))
    if good is None or doc is None:
        return success(0)
    stock_nr = int_param(p, "DOC_STOCK_NR") or doc["STOCK_NR"]
    priced = server.good_rows(db, {"GOOD_ID": text(good["GOOD_ID"]), "STOCK_NR": text(stock_nr)})[0]
    line = one(db, "SELECT * FROM SERVICES_DETS WHERE SELL_DOC_ID = ? AND GOOD_ID = ? AND SELL_PRICE_WO_DISCOUNT = ?"
                   " AND DISCOUNT = '0' AND STOCK_NR = ? ORDER BY SELL_DET_ID",
               (doc_id, good["GOOD_ID"], priced["GOOD_SELL_PRICE_FINAL"], stock_nr))
    if line:
        if line["STOCK_ID"]:
            change_stock(db, stock_nr, good["GOOD_ID"], -1)
        db.execute("UPDATE SERVICES_DETS SET AMOUNT = ? WHERE SELL_DET_ID = ?", (fmt(num(line["AMOUNT"], 0) + 1), line["SELL_DET_ID"]))
    else:
        save_sell_line(db, 0, doc_id, good, {"AMOUNT": "1", "SELL_PRICE_WO_DISCOUNT": priced["GOOD_SELL_PRICE_FINAL"],
                                             "DISCOUNT": "0", "PVN_ID": good["PVN_ID"], "CAR_ID": doc["CAR_ID"]},
                       True, stock_nr)
    return success(1)


# ---------------------------------------------------------------- buy documents

BUY_LINES = ("SELECT D.*, COALESCE(S.STOCK_NAME, '') AS STOCK_NAME FROM BUY_DETS D"
             " LEFT JOIN STOCKS S ON S.STOCK_NAME_ID = D.STOCK_NR WHERE D.BUY_DOC_ID = ? ORDER BY D.BUY_DET_ID")


def buy_line_total(d):
    return line_totals(d["AMOUNT"], d["OUR_PRICE"], d["DISCOUNT"], d["PVN_RATE"])


def buy_sums(db, doc_id):
    total = total_vat = amount = collected = 0.0
    for d in db.execute(BUY_LINES, (doc_id,)):
        net, gross = buy_line_total(d)
        total, total_vat = total + net, total_vat + gross
        amount, collected = amount + num(d["AMOUNT"], 0), collected + num(d["COLLECTED"], 0)
    return total, total_vat, amount, collected


def action_getBuyDocs(db, p, body):
    """Filters as getSellDocs (START/END_BUY_DATE); AMOUNT / COLLECTED are the document's ordered
    and collected amounts."""
    sql, args = doc_filters(p, "B", "BUY")
    out = rows(db, "SELECT B.BUY_DOC_ID, B.BUY_DATE, B.DOC_NR, B.DOC_SER_NR, B.DOC_TYPE, C.CLIENT_NAME FROM BUY_DOCS B"
                   " JOIN CLIENTS C ON C.CLIENT_ID = B.CLIENT_ID WHERE 1" + sql +
               " ORDER BY " + date_key("B.BUY_DATE") + " DESC, B.BUY_DOC_ID DESC", args)
    for doc in out:
        total, total_vat, amount, collected = buy_sums(db, doc["BUY_DOC_ID"])
        doc.update({"GRAND_TOTAL": money(total), "GRAND_TOTAL_W_PVN": money(total_vat),
                    "AMOUNT": fmt(amount), "COLLECTED": fmt(collected)})
    return response(out)


def action_getBuyDoc(db, p, body):
    doc_id = int_param(p, "BUY_DOC_ID")
    doc = one(db, "SELECT B.*, C.CLIENT_NAME FROM BUY_DOCS B JOIN CLIENTS C ON C.CLIENT_ID = B.CLIENT_ID"
                  " WHERE B.BUY_DOC_ID = ?", (doc_id,))
    if doc is None:
        return response([])
    lines = []
    for d in db.execute(BUY_LINES, (doc_id,)):
        net, _ = buy_line_total(d)
        lines.append({k: text(d[k]) for k in ("BUY_DET_ID", "GOOD_ID", "CODE", "NAME", "AMOUNT", "OUR_PRICE", "DISCOUNT",
                                               "PVN_RATE", "STOCK_NR", "STOCK_NAME", "COLLECTED", "BATCH_NUMBER",
                                               "PACKAGING_ID", "PACKAGING_AMOUNT")})
        lines[-1]["PRICE"] = money(net)
    total, total_vat, amount, collected = buy_sums(db, doc_id)
    return response([{
        "BUY_DOC_ID": text(doc_id), "DOC_TYPE": doc["DOC_TYPE"], "DOC_SER_NR": doc["DOC_SER_NR"], "DOC_NR": doc["DOC_NR"],
        "CLIENT_ID": text(doc["CLIENT_ID"]), "CLIENT_NAME": doc["CLIENT_NAME"], "NOTES": doc["NOTES"],
        "BUY_DATE": doc["BUY_DATE"], "DOC_PAY_TYPE": doc["DOC_PAY_TYPE"],
        "STOCK_NR": doc["STOCK_NR"], "PVN_RATE": doc["PVN_RATE"],     # ints: buy_docedit casts them
        "BUY_DETS": lines, "GRAND_TOTAL": money(total), "GRAND_TOTAL_W_PVN": money(total_vat),
        "AMOUNT": fmt(amount), "COLLECTED": fmt(collected),
    }])


def action_saveBuyDoc(db, p, body):
    """PVN_RATE comes as the VAT spinner's text: a percent, or the "without VAT" label (-1)."""
    doc_id, client_id = int_param(p, "BUY_DOC_ID"), int_param(p, "CLIENT_ID")
    doc_type = p.get("DOC_TYPE", "").strip()
    user = server.request_user(db, p)
    if (not one(db, "SELECT 1 FROM CLIENTS WHERE CLIENT_ID = ?", (client_id,))
            or not one(db, "SELECT 1 FROM DOC_TYPES WHERE ABR = ? AND DOCUMENT_TYPE = 'BUY'", (doc_type,))
            or not valid_date(p.get("BUY_DATE")) or user is None
            or doc_id and not one(db, "SELECT 1 FROM BUY_DOCS WHERE BUY_DOC_ID = ?", (doc_id,))):
        return success(0)
    rate = num(p.get("PVN_RATE"))
    values = {
        "DOC_TYPE": doc_type, "DOC_SER_NR": p.get("DOC_SER_NR", "").strip(), "CLIENT_ID": client_id,
        "DOC_NR": p.get("DOC_NR", "").strip() or next_doc_nr(db, "BUY_DOCS", doc_type, 0, p.get("DOC_SER_NR", "").strip()),
        "BUY_DATE": p["BUY_DATE"], "NOTES": p.get("NOTES", ""), "DOC_PAY_TYPE": p.get("DOC_PAY_TYPE", ""),
        "STOCK_NR": int_param(p, "STOCK_NR"), "PVN_RATE": int(rate) if rate is not None and rate >= 0 else -1,
    }
    if doc_id:
        db.execute("UPDATE BUY_DOCS SET " + ", ".join(k + " = ?" for k in values) + " WHERE BUY_DOC_ID = ?",
                   list(values.values()) + [doc_id])
        return success(1)
    values["USER_ID"] = user["USER_ID"]
    return success(db.execute("INSERT INTO BUY_DOCS (BUY_DOC_ID, " + ", ".join(values) + ") VALUES ("
                              "(SELECT MAX(COALESCE(MAX(BUY_DOC_ID), 0) + 1, 2) FROM BUY_DOCS), " +
                              ", ".join("?" * len(values)) + ")", list(values.values())).lastrowid)


def drop_buy_lines(db, where, args):
    """Deletes lines; what was collected of them leaves their stock again."""
    for d in db.execute("SELECT * FROM BUY_DETS WHERE " + where, args).fetchall():
        if num(d["COLLECTED"], 0):
            change_stock(db, d["STOCK_NR"], d["GOOD_ID"], -num(d["COLLECTED"], 0))
        db.execute("DELETE FROM BUY_DETS WHERE BUY_DET_ID = ?", (d["BUY_DET_ID"],))


def action_deleteBuyDoc(db, p, body):
    doc_id = int_param(p, "BUY_DOC_ID")
    if not one(db, "SELECT 1 FROM BUY_DOCS WHERE BUY_DOC_ID = ?", (doc_id,)):
        return success(0)
    drop_buy_lines(db, "BUY_DOC_ID = ?", (doc_id,))
    db.execute("DELETE FROM BUY_DOCS WHERE BUY_DOC_ID = ?", (doc_id,))
    return success(1)


def action_getPackageMeasures(db, p, body):
    """{"measure_name": the good's own measure, "packages": [{PACKAGING_ID, UNIT_COUNT, PACKAGING_MEASURE}]}
    at the top level: buy_detedit reads them there."""
    good = one(db, "SELECT G.GOOD_ID, COALESCE(M.DEFAULT_NAME, '') AS MEASURE FROM GOODS G"
                   " LEFT JOIN MEASURES M ON M.MEASURE_ID = G.MEASURE_ID WHERE G.GOOD_ID = ?", (int_param(p, "GOOD_ID"),))
    if good is None:
        return {"measure_name": "", "packages": []}
    return {"measure_name": good["MEASURE"],
            "packages": rows(db, "SELECT PACKAGING_ID, UNIT_COUNT, PACKAGING_MEASURE FROM GOOD_PACKAGES"
                                 " WHERE GOOD_ID = ? ORDER BY PACKAGING_ID", (good["GOOD_ID"],))}


def action_saveBuyDet(db, p, body):
    """AMOUNT is in packages when PACKAGE_ID names one of the good's packages, else in the good's
    measure; PVN_ID carries the VAT percent."""
    doc_id, det_id = int_param(p, "BUY_DOC_ID"), int_param(p, "BUY_DET_ID")
    good = one(db, "SELECT * FROM GOODS WHERE GOOD_ID = ?", (int_param(p, "GOOD_ID"),))
    amount, price, discount = num(p.get("AMOUNT")), num(p.get("OUR_PRICE")), num(p.get("DISCOUNT") or "0")
    stock_nr = int_param(p, "STOCK_NR")
    package = one(db, "SELECT * FROM GOOD_PACKAGES WHERE PACKAGING_ID = ? AND GOOD_ID = ?",
                  (int_param(p, "PACKAGE_ID"), good["GOOD_ID"] if good else 0))
    if (good is None or amount is None or amount <= 0 or price is None or discount is None
            or not one(db, "SELECT 1 FROM STOCKS WHERE STOCK_NAME_ID = ?", (stock_nr,))
            or not one(db, "SELECT 1 FROM BUY_DOCS WHERE BUY_DOC_ID = ?", (doc_id,))
            or int_param(p, "PACKAGE_ID") and package is None):
        return success(0)
    old = one(db, "SELECT * FROM BUY_DETS WHERE BUY_DET_ID = ? AND BUY_DOC_ID = ?", (det_id, doc_id))
    if det_id and old is None:
        return success(0)
    rate = num(p.get("PVN_ID"))
    values = {
        "GOOD_ID": good["GOOD_ID"], "CODE": p.get("PRINT_CODE", "").strip() or good["CODE1"],
        "NAME": p.get("L1", "").strip() or good["NAME"], "OUR_PRICE": money(price), "DISCOUNT": fmt(discount),
        "PVN_RATE": fmt(rate) if rate is not None and rate >= 0 else "-1", "STOCK_NR": stock_nr,
        "BATCH_NUMBER": p.get("BATCH_NUMBER", ""),
        "AMOUNT": fmt(amount * num(package["UNIT_COUNT"], 1)) if package else fmt(amount),
        "PACKAGING_ID": package["PACKAGING_ID"] if package else 0, "PACKAGING_AMOUNT": fmt(amount) if package else "0",
    }
    if old:
        if num(old["COLLECTED"], 0) and (old["STOCK_NR"] != stock_nr or old["GOOD_ID"] != good["GOOD_ID"]):
            change_stock(db, old["STOCK_NR"], old["GOOD_ID"], -num(old["COLLECTED"], 0))  # collected goods move along
            change_stock(db, stock_nr, good["GOOD_ID"], num(old["COLLECTED"], 0))
        db.execute("UPDATE BUY_DETS SET " + ", ".join(k + " = ?" for k in values) + " WHERE BUY_DET_ID = ?",
                   list(values.values()) + [det_id])
    else:
        values["BUY_DOC_ID"] = doc_id
        db.execute("INSERT INTO BUY_DETS (" + ", ".join(values) + ") VALUES (" + ", ".join("?" * len(values)) + ")",
                   list(values.values()))
    return success(1)


def action_deleteBuyDet(db, p, body):
    det_id = int_param(p, "BUY_DET_ID")
    if not one(db, "SELECT 1 FROM BUY_DETS WHERE BUY_DET_ID = ?", (det_id,)):
        return success(0)
    drop_buy_lines(db, "BUY_DET_ID = ?", (det_id,))
    return success(1)


def action_checkColBuy(db, p, body):
    """How much of a good the document orders and how much of it is collected."""
    found = one(db, "SELECT COUNT(*) AS N, SUM(AMOUNT) AS AMOUNT, SUM(COLLECTED) AS COLLECTED FROM BUY_DETS"
                    " WHERE BUY_DOC_ID = ? AND GOOD_ID = ?", (int_param(p, "BUY_DOC_ID"), int_param(p, "GOOD_ID")))
    return response({"EXISTS_IN_BDOC": "1" if found["N"] else "0",
                     "AMOUNT": fmt(found["AMOUNT"] or 0), "COLLECTED": fmt(found["COLLECTED"] or 0)})


def set_collected(db, line, collected):
    change_stock(db, line["STOCK_NR"], line["GOOD_ID"], collected - num(line["COLLECTED"], 0))
    db.execute("UPDATE BUY_DETS SET COLLECTED = ? WHERE BUY_DET_ID = ?", (fmt(collected), line["BUY_DET_ID"]))


def action_addCollectedBuy(db, p, body):
    """AMOUNT more of the good collected: onto its first line not yet full (else its first line);
    a good the document lacks gets a line of its own with nothing ordered. Collected goods go
    into the line's stock."""
    doc = one(db, "SELECT * FROM BUY_DOCS WHERE BUY_DOC_ID = ?", (int_param(p, "BUY_DOC_ID"),))
    good = one(db, "SELECT * FROM GOODS WHERE GOOD_ID = ?", (int_param(p, "GOOD_ID"),))
    amount = num(p.get("AMOUNT"))
    if doc is None or good is None or amount is None or amount <= 0:
        return success(0)
    line = one(db, "SELECT * FROM BUY_DETS WHERE BUY_DOC_ID = ? AND GOOD_ID = ?"
                   " ORDER BY CAST(COLLECTED AS REAL) >= CAST(AMOUNT AS REAL), BUY_DET_ID", (doc["BUY_DOC_ID"], good["GOOD_ID"]))
    if line is None:
        det_id = db.execute("INSERT INTO BUY_DETS (BUY_DOC_ID, GOOD_ID, CODE, NAME, AMOUNT, OUR_PRICE, PVN_RATE, STOCK_NR)"
                            " VALUES (?, ?, ?, ?, '0', ?, ?, ?)",
                            (doc["BUY_DOC_ID"], good["GOOD_ID"], good["CODE1"], good["NAME"], good["OUR_PRICE"],
                             fmt(vat_percent(db, good["PVN_ID"])), doc["STOCK_NR"])).lastrowid
        line = one(db, "SELECT * FROM BUY_DETS WHERE BUY_DET_ID = ?", (det_id,))
    set_collected(db, line, num(line["COLLECTED"], 0) + amount)
    return success(1)


def action_changeBuyDetCollected(db, p, body):
    """Sets a line's collected amount; the line must be on the document BUY_DOC_ID."""
    line = one(db, "SELECT * FROM BUY_DETS WHERE BUY_DET_ID = ? AND BUY_DOC_ID = ?",
               (int_param(p, "BUY_DET_ID"), int_param(p, "BUY_DOC_ID")))
    amount = num(p.get("AMOUNT"))
    if line is None or amount is None or amount < 0:
        return success(0)
    set_collected(db, line, amount)
    return success(1)
