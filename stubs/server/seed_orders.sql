-- Orders: two open orders of today and a delivered, signed one of ten days ago.
INSERT INTO CLIENTS (CLIENT_ID, CLIENT_NR, CLIENT_NAME, EMAIL, MOBILE_PHONE, REG_NR, ADDRESS, GPS_COORDS, LOCATION_ID) VALUES
 (151, 'P-0151', 'SIA Inter Cars Latvija', 'orders@intercars.lv', '+37120000151', '40003000151', 'Granīta iela 30, Rīga', '56.9300,24.2300', 1),
 (152, 'P-0152', 'Motul LV', 'sales@motul.lv', '+37120000152', '40003000152', 'Krasta iela 5, Rīga', '56.9400,24.1400', 1);
INSERT INTO GOOD_SUPPLIERS VALUES (1001, 151), (1002, 151), (1006, 151), (1003, 152);
INSERT INTO ORDER_STATUS VALUES (7, 'Waiting for supplier');
INSERT INTO MANUFACTURERS VALUES (1, 'Mann'), (2, 'Motul'), (3, 'TRW');
INSERT INTO CLIENT_CONTRACT_GOODS VALUES (101, 1003, '200'), (102, 1003, '50');
INSERT INTO IMAGES (IMAGE_ID, GOOD_ID, IMAGE_PATH, IMAGE_ORDER) VALUES
 (1101, 1001, 'data/goods/1001.png', '1'), (1102, 1004, 'data/goods/1004.png', '1');

INSERT INTO ORDER_DOCS (ORDER_DOC_ID, DOC_NR, CLIENT_ID, USER_ID, MANAGER_ID, ENTERED, ORDER_DATE, PLANNED_DATE, STOCK_NR,
                        CURRENT_ORDER_STATUS_ID, NOTES, CLOSED, GIVE_WORKER_ID, ACCEPTED_WORKER_ID, SIGNED_AT) VALUES
 (4001, '1', 101, 11, 11, strftime('%d.%m.%Y %H:%M', 'now', '-8 hours'), strftime('%d.%m.%Y', 'now'),
  strftime('%d.%m.%Y', 'now'), 2, 7, 'Parts for AB-1234', '', 0, 0, ''),
 (4002, '2', 102, 12, 12, strftime('%d.%m.%Y %H:%M', 'now', '-1 hours'), strftime('%d.%m.%Y', 'now'),
  strftime('%d.%m.%Y', 'now', '+1 days'), 1, 1, 'Tractor service kit', '', 0, 0, ''),
 (4003, '3', 101, 11, 11, strftime('%d.%m.%Y %H:%M', 'now', '-10 days'), strftime('%d.%m.%Y', 'now', '-10 days'),
  strftime('%d.%m.%Y', 'now', '-5 days'), 2, 3, 'Delivered filters', 'C', 2, 1, strftime('%d.%m.%Y %H:%M', 'now', '-5 days'));
INSERT INTO ORDER_DETS (ORDER_DET_ID, ORDER_DOC_ID, GOOD_ID, AMOUNT, PLANNED_DATE, NOTES, SUPPLIER_ID, DELIVERED) VALUES
 (4101, 4001, 1001, '4', strftime('%d.%m.%Y', 'now'), '', 151, '0'),
 (4102, 4001, 1003, '12', strftime('%d.%m.%Y', 'now'), 'Only 5W-30', 152, '0'),
 (4103, 4001, 1006, '1', strftime('%d.%m.%Y', 'now'), '', 0, '0'),
 (4201, 4002, 1003, '6', strftime('%d.%m.%Y', 'now'), '', 152, '0'),
 (4202, 4002, 1002, '2', strftime('%d.%m.%Y', 'now'), '', 151, '0'),
 (4301, 4003, 1001, '2', strftime('%d.%m.%Y', 'now', '-5 days'), '', 151, '2'),
 (4302, 4003, 1002, '1', strftime('%d.%m.%Y', 'now', '-5 days'), '', 151, '1');
INSERT INTO ORDER_COLLECTIONS VALUES
 (4501, 4101, 151, '4', 11, strftime('%d.%m.%Y %H:%M', 'now', '-2 hours')),
 (4502, 4301, 151, '2', 11, strftime('%d.%m.%Y %H:%M', 'now', '-6 days')),
 (4503, 4302, 151, '1', 11, strftime('%d.%m.%Y %H:%M', 'now', '-6 days'));
