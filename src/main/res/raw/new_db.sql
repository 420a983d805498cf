CREATE TABLE [options] ([pname] TEXT, [pval] TEXT);
CREATE TABLE [doc] ([_id] INTEGER, [id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, [name] TEXT);
CREATE TABLE [klients] (
 [_id] INTEGER,
 [id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
 [name] TEXT,
 [upname] TEXT,
 [prim] TEXT,
 [type_kl] NUMERIC DEFAULT 1,
 [flag_del] INTEGER DEFAULT 0);
INSERT INTO [klients] ([id], [name], [upname], [prim], [type_kl], [flag_del]) VALUES (1, '-', '-', '', 1, 1);
CREATE TABLE [goods] (
 [_id] INTEGER,
 [id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
 [name] TEXT,
 [upname] TEXT,
 [pack] NUMERIC,
 [code] TEXT,
 [barcode] TEXT,
 [pcen] NUMERIC,
 [prim] TEXT,
 [flag_del] INTEGER DEFAULT 0,
 [norm_zcen] NUMERIC DEFAULT 0);
CREATE TABLE [nkl_z] (
 [_id] INTEGER,
 [id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
 [docdate] TEXT,
 [id_klients] INTEGER,
 [id_stores] INTEGER,
 [prim] TEXT);
CREATE TABLE [nkl_tl] (
 [_id] INTEGER,
 [id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
 [id_z] INTEGER REFERENCES [nkl_z]([id]) ON DELETE CASCADE,
 [id_goods] INTEGER,
 [kol] NUMERIC,
 [zcen] NUMERIC,
 [rcen] NUMERIC);
CREATE TABLE [prh_z] (
 [_id] INTEGER,
 [id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
 [docdate] TEXT,
 [id_klients] INTEGER,
 [id_stores] INTEGER,
 [prim] TEXT);
CREATE TABLE [prh_tl] (
 [_id] INTEGER,
 [id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
 [id_z] INTEGER REFERENCES [prh_z]([id]) ON DELETE CASCADE,
 [id_goods] INTEGER,
 [kol] NUMERIC,
 [zcen] NUMERIC,
 [rcen] NUMERIC);
CREATE TABLE [money] (
 [_id] INTEGER,
 [id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
 [doc_link] INTEGER DEFAULT 0,
 [docdate] TEXT,
 [id_klient_i] INTEGER CONSTRAINT [fk_001] REFERENCES [klients]([id]) ON UPDATE CASCADE,
 [id_klient_p] INTEGER CONSTRAINT [fk_002] REFERENCES [klients]([id]) ON UPDATE CASCADE,
 [sum_m] NUMERIC,
 [prim] TEXT);
CREATE TABLE [photo] (
 [_id] INTEGER,
 [id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
 [id_goods] INTEGER DEFAULT 0,
 [uri_photo] TEXT);
CREATE VIEW [prh_itog] AS
 SELECT t.[id_goods], z.[id_stores], t.[zcen], SUM(t.[kol]) AS prh_kol
 FROM [prh_z] z, [prh_tl] t WHERE t.[id_z] = z.[id]
 GROUP BY t.[id_goods], z.[id_stores], t.[zcen];
CREATE VIEW [nkl_itog] AS
 SELECT t.[id_goods], z.[id_stores], t.[zcen], SUM(t.[kol]) AS nkl_kol
 FROM [nkl_z] z, [nkl_tl] t WHERE t.[id_z] = z.[id]
 GROUP BY t.[id_goods], z.[id_stores], t.[zcen];
CREATE VIEW [ost] AS
 SELECT [id_goods], [id_stores], [zcen], [prh_kol] FROM [prh_itog];
CREATE VIEW klients_plus AS SELECT [k].*,
 (SELECT SUM ([m1].[sum_m]) FROM [money] [m1] WHERE [m1].[id_klient_i] = [k].[id]) AS [m1_sum],
 (SELECT SUM ([m2].[sum_m]) FROM [money] [m2] WHERE [m2].[id_klient_p] = [k].[id]) AS [m2_sum],
 (SELECT SUM ([t1].[kol] * [t1].[rcen]) FROM [nkl_z] [z1], [nkl_tl] [t1]
  WHERE ([z1].[id_klients] = [k].[id]) AND ([z1].[id] = [t1].[id_z])) AS [nkl_sum],
 (SELECT SUM ([t2].[kol] * [t2].[zcen]) FROM [prh_z] [z2], [prh_tl] [t2]
  WHERE ([z2].[id_klients] = [k].[id]) AND ([z2].[id] = [t2].[id_z])) AS [prh_sum]
 FROM [klients] [k];
CREATE VIEW [rest] AS
 SELECT prh_itog.[id_goods], prh_itog.[id_stores], prh_itog.[zcen],
 (prh_itog.[prh_kol] - coalesce(nkl_itog.[nkl_kol],0)) AS ost_kol,
 goods.[name], goods.[upname], goods.[pack], goods.[barcode], goods.[code], goods.[pcen], goods.[prim],
 (1000000000 * goods.[_rowid_] + prh_itog.[zcen] * 1000) as _id
 FROM prh_itog, goods
 LEFT OUTER JOIN nkl_itog ON (prh_itog.[id_goods] = nkl_itog.[id_goods])
 AND(prh_itog.[id_stores] = nkl_itog.[id_stores])
 AND(prh_itog.[zcen] = nkl_itog.[zcen])
 WHERE (ABS([ost_kol]) > 0.0005)
 AND(prh_itog.[id_goods] = goods.[id]);
CREATE VIEW [rest_with_zero] AS
 SELECT prh_itog.[id_goods], prh_itog.[id_stores], prh_itog.[zcen],
 (prh_itog.[prh_kol] - coalesce(nkl_itog.[nkl_kol],0)) AS ost_kol,
 goods.[name], goods.[upname], goods.[pack], goods.[barcode], goods.[code], goods.[pcen], goods.[prim],
 (1000000000 * goods.[_rowid_] + prh_itog.[zcen] * 1000) as _id
 FROM prh_itog, goods
 LEFT OUTER JOIN nkl_itog ON (prh_itog.[id_goods] = nkl_itog.[id_goods])
 AND(prh_itog.[id_stores] = nkl_itog.[id_stores])
 AND(prh_itog.[zcen] = nkl_itog.[zcen])
 WHERE (prh_itog.[id_goods] = goods.[id]);
