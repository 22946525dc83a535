-- The built-in copy-direct catalog; the build turns it into rules.db beside it (sqlite3).
-- Section and rule keys double as Settings.Secure switches (1 = on, the default).
-- section.presentation: 'page' opens its own settings page, 'switch' is one switch on the top page.
-- rule.placement: 'secondary' lists the rule's switch on the top page, 'section' on its section's page.
-- rule.payload: triggers[] and extract[] are regexes; template placeholders are ${input}, ${match},
-- ${rN} / ${rN_M} / ${pN} (extract groups), ${url:...} and ${raw:...}; "intent": true makes the
-- expanded template an intent: URI, else it is the data of an Intent with "action".
DROP TABLE IF EXISTS section;
DROP TABLE IF EXISTS rule;
PRAGMA user_version = 1;
CREATE TABLE section(key TEXT NOT NULL PRIMARY KEY, title TEXT NOT NULL, summary TEXT NOT NULL, presentation TEXT NOT NULL, position INTEGER NOT NULL);
CREATE TABLE rule(section_key TEXT NOT NULL, switch_key TEXT NOT NULL, name TEXT NOT NULL, package_name TEXT NOT NULL, placement TEXT NOT NULL, payload TEXT NOT NULL, position INTEGER NOT NULL);

INSERT INTO section VALUES
('prirafen_cd_shop', '购物链接', '淘宝、京东的商品链接直接在应用中打开', 'page', 0),
('prirafen_cd_video', '视频链接', 'B 站视频号、抖音分享链接直接在应用中打开', 'page', 1),
('prirafen_cd_express', '快递单号', '识别快递单号并在菜鸟中查询', 'switch', 2),
('prirafen_cd_map', '地址导航', '完整的地址在地图应用中搜索', 'switch', 3);

INSERT INTO rule VALUES
('prirafen_cd_shop', 'prirafen_cd_taobao', '淘宝', 'com.taobao.taobao', 'section',
 '{"triggers":["https?://(?:m\\.tb\\.cn|item\\.taobao\\.com)/\\S+"],"extract":[],"template":"${url:input}","parse":false,"intent":false,"action":"android.intent.action.VIEW","linkLabel":true}', 0),
('prirafen_cd_shop', 'prirafen_cd_jd', '京东', 'com.jingdong.app.mall', 'section',
 '{"triggers":["item\\.jd\\.com/\\d+"],"extract":["item\\.jd\\.com/(\\d+)"],"template":"intent://item.jd.com/${r1}.html#Intent;scheme=https;action=android.intent.action.VIEW;end","parse":true,"intent":true,"action":"android.intent.action.VIEW","subtitle":"在京东查看商品"}', 1),
('prirafen_cd_video', 'prirafen_cd_bili', '哔哩哔哩', 'tv.danmaku.bili', 'section',
 '{"triggers":["BV[0-9A-Za-z]{10}"],"extract":["(BV[0-9A-Za-z]{10})"],"template":"bilibili://video/${p1}","parse":true,"intent":false,"action":"android.intent.action.VIEW"}', 2),
('prirafen_cd_video', 'prirafen_cd_douyin', '抖音', 'com.ss.android.ugc.aweme', 'section',
 '{"triggers":["v\\.douyin\\.com/[A-Za-z0-9_-]+"],"extract":[],"template":"${url:input}","parse":false,"intent":false,"action":"android.intent.action.VIEW","extras":{"android.intent.extra.TEXT":"${input}"}}', 3),
('prirafen_cd_express', 'prirafen_cd_cainiao', '菜鸟', 'com.cainiao.wireless', 'section',
 '{"triggers":["(?:快递|运单|单号)[:：\\s]*[A-Z]{0,4}\\d{10,20}"],"extract":["(快递|运单|单号)[:：\\s]*([A-Z]{0,4}\\d{10,20})"],"template":"cainiao://express/detail?mailNo=${r1_2}","parse":true,"intent":false,"action":"android.intent.action.VIEW","subtitle":"查询快递"}', 4),
('prirafen_cd_map', 'prirafen_cd_amap', '高德地图', 'com.autonavi.minimap', 'secondary',
 '{"triggers":["^[\\u4e00-\\u9fa5]{2,}(?:省|市|区|县)[\\u4e00-\\u9fa5\\d-]+(?:路|街|道|号)\\S*$"],"extract":[],"template":"androidamap://poi?sourceApplication=prirafen&keywords=${match}","parse":false,"intent":false,"action":"android.intent.action.VIEW","wholeBubble":true,"subtitle":"在高德地图中搜索"}', 5),
('prirafen_cd_map', 'prirafen_cd_baidumap', '百度地图', 'com.baidu.BaiduMap', 'secondary',
 '{"triggers":["^[\\u4e00-\\u9fa5]{2,}(?:省|市|区|县)[\\u4e00-\\u9fa5\\d-]+(?:路|街|道|号)\\S*$"],"extract":[],"template":"baidumap://map/geocoder?src=prirafen&address=${match}","parse":false,"intent":false,"action":"android.intent.action.VIEW","wholeBubble":true,"subtitle":"在百度地图中搜索"}', 6);
