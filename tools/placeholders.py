#!/usr/bin/env python3
# Writes the plain placeholder PNGs of src/main/res/drawable (one solid shape each).
# Shapes: s square, c circle, u/d/l triangle pointing up/down/left. Colours RRGGBBAA; optional border colour.
import struct, zlib, os

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'res', 'drawable')
ART = '''area1 24 c 3399FFFF|area2 24 c 80BFFFFF|back2 24 l FFFFFFFF
btn_border_b 24 s FFFFFFFF CCCCCCFF|btn_border_b_2 24 s 333333FF 555555FF
edittext_bg1 24 s FFFFFFFF CCCCCCFF|edittext_bg2 24 s 2E2E2EFF 555555FF
btn_border_comment1 24 s FFFFFFFF DDDDDDFF|btn_border_comment2 24 s 3A3A3AFF 555555FF
edittext_tagbg1 24 s F5F5F5FF DDDDDDFF|edittext_tagbg2 24 s 333333FF 4D4D4DFF
btn_border_w 24 s 00000066 FFFFFFFF|btn_tag_img 24 s 00000080|btn_tag_txt 24 s FFF3E0FF FFCC80FF
down_1 24 d 888888FF|up_1 24 u FF8800FF|down_2 24 d AAAAAAFF|up_2 24 u FFAA33FF
down_3 24 d 666666FF|up_3 24 u FF8800FF|down_4 24 d FFFFFFFF|up_4 24 u FFD699FF
default_att 32 s DDDDDDFF|user_logo_1 32 c B0B0B0FF|icon 48 s FF8800FF|img_cancel_s_1 10 c E53935FF
left_bg2 24 s 222222FF|star1 24 c BBBBBBFF|star2 24 c 777777FF|star3 24 c FFC107FF|star5 24 c DDDDDDFF
star6 24 c 999999FF|star7 24 c FFB300FF|star_on 24 c FFC107FF|star_big_1 32 c BBBBBBFF|star_big_2 32 c 777777FF
star_big_on_1 32 c FFC107FF|star_big_on_2 32 c FFB300FF|user_qq_on 32 c 12B7F5FF|user_qq_off 32 c BBBBBBFF
user_sina_on 32 c E6162DFF|user_sina_off 32 c BBBBBBFF|user_weixin_on 32 c 2DC100FF|user_weixin_off 32 c BBBBBBFF
logo_qq 48 s 12B7F5FF|logo_sinaweibo 48 s E6162DFF|logo_wechat 48 s 09BB07FF'''

def inside(shape, x, y, n):
    h = n / 2.0
    if shape == 'c':
        return (x + .5 - h) ** 2 + (y + .5 - h) ** 2 <= h * h
    if shape == 'u':
        return abs(x + .5 - h) <= (y + .5) / 2
    if shape == 'd':
        return abs(x + .5 - h) <= (n - y - .5) / 2
    if shape == 'l':
        return abs(y + .5 - h) <= (x + .5) / 2
    return True

def png(n, shape, fill, border=None):
    rows = b''
    for y in range(n):
        rows += b'\0'
        for x in range(n):
            edge = border and (x in (0, n - 1) or y in (0, n - 1))
            rows += bytes.fromhex(border if edge else fill if inside(shape, x, y, n) else '00000000')
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', n, n, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))

for item in ART.replace('\n', '|').split('|'):
    name, n, shape, *col = item.split()
    with open(os.path.join(OUT, name + '.png'), 'wb') as f:
        f.write(png(int(n), shape, *col))
