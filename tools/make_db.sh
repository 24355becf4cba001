#!/bin/sh
# Builds res/raw/velvifen_0 and velvifen_1, the two halves of the shipped SQLite database
# velvifen.sqlite (Tools.mergeDB joins them). Needs Debian's sqlite3. Run from anywhere.
# scenic = keyword dictionary of the send screen (DBUtils.init); type 0 continent, 1 country, 2 city or sight.
# Ids of areas agree with stubs/server/data.json.
set -e
cd "$(dirname "$0")/.."
RAW=src/main/res/raw
DB=$(mktemp -u)
sqlite3 "$DB" <<'SQL'
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');
CREATE TABLE scenic(id integer NOT NULL PRIMARY KEY, name varchar, type integer);
INSERT INTO scenic VALUES
 (1,'亚洲',0),(2,'欧洲',0),
 (11,'日本',1),(12,'泰国',1),(13,'中国',1),(21,'法国',1),(22,'意大利',1),
 (101,'东京',2),(102,'京都',2),(103,'大阪',2),(111,'曼谷',2),(112,'清迈',2),
 (131,'北京',2),(132,'上海',2),(133,'杭州',2),(201,'巴黎',2),(202,'尼斯',2),(211,'罗马',2),(212,'米兰',2),
 (1011,'浅草寺',2),(1012,'富士山',2),(1021,'金阁寺',2),(1031,'大阪城',2),(1111,'大皇宫',2),(1121,'清迈古城',2),
 (1311,'故宫',2),(1312,'长城',2),(1313,'天安门',2),(1321,'外滩',2),(1322,'东方明珠',2),(1331,'西湖',2),(1332,'灵隐寺',2),
 (2011,'埃菲尔铁塔',2),(2012,'卢浮宫',2),(2013,'凯旋门',2),(2014,'凡尔赛宫',2),(2111,'斗兽场',2),(2112,'许愿池',2),
 (2121,'米兰大教堂',2);
CREATE TABLE message(id integer NOT NULL PRIMARY KEY UNIQUE,type integer default 0,areaId integer default 0,tagId integer default 0,recommendId integer default 0,page integer,content varchar);
SQL
SIZE=$(wc -c < "$DB")
HALF=$((SIZE / 2))
head -c $HALF "$DB" > $RAW/velvifen_0
tail -c +$((HALF + 1)) "$DB" > $RAW/velvifen_1
rm "$DB"
