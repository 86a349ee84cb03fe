#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources, in the formats CGame reads.

Run by hand (python3 tools/mklevel.py); the build does not run it. Every picture is a flat-colour
placeholder and the sounds are placeholders too. Multi-byte values are little-endian, as
CGame.readShort and CGame.readInt read them.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def s16(v):
    return struct.pack('<H', v & 0xffff)


def u8(v):
    return struct.pack('<B', v & 0xff)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- palette: 16 banks of 16 (0xRGB)
PAL = [0] * 256


def bank(b, *colours):
    for k, c in enumerate(colours):
        PAL[b * 16 + 1 + k] = c


bank(0, 0x742, 0x531, 0xa84)             # key door
for k, c in enumerate([0x112, 0x888, 0x555, 0xcb2, 0xccc, 0x223, 0x223, 0x223, 0x223,
                       0x888, 0x4b4, 0xe33]):
    PAL[16 + k] = c                      # tiles, logos' shared bank
bank(2, 0x248, 0xfff, 0xfc0, 0x000)       # logo 1
bank(3, 0x820, 0xfff, 0xfc0, 0x000)       # logo 2
bank(4, 0x000, 0xfdb, 0x951, 0xfff)       # logo 3
bank(5, 0x574, 0xdb9, 0x222)             # soldier
bank(6, 0x222, 0xdb9, 0x888)             # gestapo, uniform
bank(7, 0x46c, 0xdb9, 0x123)             # player
bank(8, 0x636, 0x424, 0xa6a)             # mission door
bank(11, 0x922, 0xdb9, 0xfd0)            # boss
bank(12, 0x999, 0xee2, 0x666, 0xe22, 0xfff, 0x666, 0x3a3, 0xfff)  # elevator, key, bomb, bomb site
bank(13, 0x863, 0xb95, 0x531)            # box, map
bank(14, 0xf22, 0xfff, 0xfa0)            # hurt player, heart, bullets, mood icons
bank(15, 0xeee, 0xa62, 0x4a4)            # items


# ---------------------------------------------------------------- tiles
# Pass bits: 1 up, 2 down, 4 left, 8 right. High nibble: 0x10..0x40 exits, 0x50 bar, 0x60 stairs.
AIR, WALL, STAIR, BAR, EXIT_R, EXIT_L, EXIT_U, EXIT_D, PIT = range(9)
TILE_TYPES = [0x0f, 0x00, 0x6f, 0x5f, 0x4f, 0x3f, 0x1f, 0x2f, 0x0d]


def tile_pixels(t):
    """24x24 colour numbers (0..15 of tile bank 1) for tile kind t."""
    px = [[0] * 24 for _ in range(24)]
    for y in range(24):
        for x in range(24):
            if t == WALL:
                px[y][x] = 2 if (y == 0 or x == 0) else 1
            elif t == STAIR:
                px[y][x] = 3 if (x in (3, 4, 19, 20) or y % 8 == 2) else 0
            elif t == BAR:
                px[y][x] = 4 if y in (1, 2) else 0
            elif t in (EXIT_R, EXIT_L, EXIT_U, EXIT_D):
                px[y][x] = 5 + (t - EXIT_R)
            elif t == PIT:
                px[y][x] = 9 if y < 4 else 0
    return px


def pack4(rows):
    out = bytearray()
    for row in rows:
        for x in range(0, len(row), 2):
            out.append((row[x] & 0xf) | ((row[x + 1] & 0xf) << 4))
    return bytes(out)


# ---------------------------------------------------------------- sprite images
def rect_image(w, h, parts):
    """parts: (x, y, w, h, value); later parts paint over earlier ones, 0 is transparent."""
    px = [[0] * w for _ in range(h)]
    for (x0, y0, pw, ph, v) in parts:
        for y in range(max(0, y0), min(h, y0 + ph)):
            for x in range(max(0, x0), min(w, x0 + pw)):
                px[y][x] = v
    return px


def person(h, arms=False):
    """A standing (48) or crouched (24) figure facing right: body 1, head 2, gun or eye 3;
    any other height is a body lying on the floor."""
    if h == 48:
        parts = [(3, 12, 10, 36, 1), (4, 0, 8, 12, 2), (9, 4, 3, 3, 3)]
        parts.append((12, 16, 4, 4, 3) if not arms else (0, 0, 3, 14, 2))
    elif h == 24:
        parts = [(2, 8, 12, 16, 1), (4, 0, 8, 9, 2), (9, 3, 3, 3, 3), (13, 10, 3, 3, 3)]
    else:
        parts = [(0, 0, 18, h, 1), (18, 0, 6, h, 2)]
    return parts


def sprite_image(w, h, spr_w, spr_h, xoff, yoff, px):
    data = bytes([spr_w & 0xff, spr_h & 0xff, xoff & 0xff, yoff & 0xff, 0xff, w, h])
    return data + pack4(px)


def figure(h, arms=False):
    """A 16-pixel-wide picture of a figure 24 wide, as the movement code measures it."""
    return sprite_image(16, h, 24, h, 4, -h, rect_image(16, h, person(h, arms)))


CROUCHED = {7, 8, 9, 10, 11}
player = [figure(24 if f in CROUCHED else 48) for f in range(35)]
# Enemy frames: 6 and 7 crouched shots, 8 hands up, 12 the body lying on the floor.
enemy = []
for f in range(13):
    if f == 12:
        enemy.append(sprite_image(24, 8, 24, 8, 0, -8, rect_image(24, 8, person(8))))
    elif f in (6, 7):
        enemy.append(figure(24))
    else:
        enemy.append(figure(48, arms=(f == 8)))


def thing(w, h, parts):
    return sprite_image(w, h, w, h, 0, -h, rect_image(w, h, parts))


things = [
    thing(24, 24, [(0, 0, 24, 24, 1), (2, 2, 20, 20, 2), (10, 2, 4, 20, 3)]),   # 0 box
    thing(24, 48, [(0, 0, 24, 48, 1)] + [(0, y, 24, 2, 3) for y in range(2, 48, 6)]
          + [(x, 0, 2, 48, 3) for x in range(2, 24, 6)]),                      # 5 wire fence
    thing(24, 48, [(0, 0, 24, 48, 1), (2, 2, 20, 44, 2), (17, 24, 3, 4, 3)]),  # 6 key door, 25
    thing(48, 8, [(0, 0, 48, 8, 1), (0, 0, 48, 2, 3)]),                         # 7 elevator
    thing(12, 12, [(1, 7, 10, 3, 1), (9, 7, 2, 3, 2)]),                          # 8 cigarette
    thing(12, 12, [(4, 1, 4, 11, 3), (3, 4, 6, 8, 2)]),                          # 9 beer
    thing(12, 12, [(1, 6, 5, 5, 2), (6, 1, 5, 5, 2), (4, 4, 4, 4, 3)]),          # 10 wire cutter
    thing(12, 12, [(1, 3, 10, 8, 4), (5, 0, 2, 3, 5)]),                          # 11 bomb, 24
    thing(12, 12, [(2, 2, 8, 10, 3), (4, 4, 4, 4, 4)]),                          # 12 switch
    thing(12, 12, [(1, 4, 5, 5, 2), (6, 6, 6, 2, 2), (9, 8, 2, 2, 2)]),          # 13 key
    thing(12, 12, [(1, 1, 10, 10, 2), (5, 2, 2, 8, 1), (2, 5, 8, 2, 1)]),        # 14 heart
    thing(12, 12, [(1, 1, 10, 11, 1), (4, 1, 4, 3, 3)]),                         # 15 uniform
    thing(12, 12, [(1, 4, 3, 8, 3), (5, 4, 3, 8, 3), (9, 4, 2, 8, 3)]),          # 16 bullets
    thing(12, 12, [(0, 2, 12, 9, 2), (2, 4, 8, 1, 3), (2, 7, 6, 1, 3)]),         # 17 map
    thing(16, 24, [(0, 0, 16, 24, 2), (2, 2, 12, 8, 4), (2, 12, 12, 10, 3)]),    # 18 save point
]
# Mood icons, 12x12: sleep, a mark, alert, another mark, smoke.
moods = [sprite_image(12, 12, 12, 12, 0, -12, rect_image(12, 12, p)) for p in (
    [(1, 2, 6, 2, 1), (5, 4, 2, 2, 1), (1, 6, 6, 2, 1), (8, 8, 3, 3, 1)],
    [(4, 0, 4, 8, 2), (4, 9, 4, 3, 2)],
    [(5, 0, 3, 8, 1), (5, 9, 3, 3, 1)],
    [(2, 2, 8, 8, 3)],
    [(1, 6, 4, 4, 2), (5, 3, 4, 4, 2), (7, 0, 4, 4, 2)])]
groups = [player, enemy, enemy, things, moods]


# ---------------------------------------------------------------- logos (4-bit, palette + nibble)
def logo(pal, w, h, parts):
    px = rect_image(w, h, parts)
    body = bytes([pal, w, h]) + pack4(px)
    return struct.pack('<i', len(body)) + body


logos = [
    logo(32, 128, 64, [(0, 0, 128, 64, 1), (8, 8, 112, 48, 2), (16, 16, 96, 32, 1)]),
    logo(48, 128, 64, [(0, 0, 128, 64, 1), (0, 24, 128, 16, 3), (56, 0, 16, 64, 2)]),
    logo(64, 160, 96, [(0, 0, 160, 96, 1), (8, 8, 144, 80, 3), (16, 40, 128, 16, 2)]),
]


# ---------------------------------------------------------------- the 24 pictures of /i (PNG)
def png(w, h, parts, bg=None):
    """parts: (x, y, w, h, 0xRRGGBB); bg None leaves the rest transparent."""
    px = [[(bg << 8 | 0xff) if bg is not None else 0] * w for _ in range(h)]
    for (x0, y0, pw, ph, c) in parts:
        for y in range(max(0, y0), min(h, y0 + ph)):
            for x in range(max(0, x0), min(w, x0 + pw)):
                px[y][x] = c << 8 | 0xff
    raw = b''.join(b'\0' + b''.join(struct.pack('>I', p) for p in row) for row in px)

    def chunk(kind, data):
        return (struct.pack('>I', len(data)) + kind + data
                + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


SEGMENTS = {  # seven segments a..g of a 9x13 digit cell
    'a': (1, 0, 6, 2), 'b': (6, 1, 2, 5), 'c': (6, 7, 2, 5), 'd': (1, 11, 6, 2),
    'e': (0, 7, 2, 5), 'f': (0, 1, 2, 5), 'g': (1, 5, 6, 2)}
DIGITS = ['abcdef', 'bc', 'abged', 'abgcd', 'fgbc', 'afgcd', 'afgedc', 'abc', 'abcdefg', 'abcdfg']
digit_parts = [(9 * n + x, y, w, h, 0xfdb760) for n, segs in enumerate(DIGITS)
               for s in segs for (x, y, w, h) in [SEGMENTS[s]]]
icon = lambda c: png(16, 16, [(2, 3, 12, 10, c)])
cookies = [
    png(18, 16, [(0, 0, 18, 16, 0xd00000), (7, 2, 4, 8, 0xffffff), (7, 12, 4, 3, 0xffffff)]),
    png(8, 6, [(0, 0, 8, 2, 0xffffff), (2, 2, 4, 2, 0xffffff), (3, 4, 2, 2, 0xffffff)]),
    png(176, 16, [(0, 15, 176, 1, 0x9f4511)], 0x4e1d08),
    png(176, 22, [(26, 3, 7, 16, 0x000000), (74, 4, 20, 15, 0x000000),
                  (146, 3, 27, 7, 0x000000), (146, 12, 27, 7, 0x000000)], 0x4e1d08),
    png(14, 8, [(0, 0, 14, 8, 0x404040)]),
    icon(0xa0a0a0), icon(0xeeeeee), icon(0x505050), icon(0xc08020), icon(0x505050),
    icon(0x303030), icon(0x505050),
    png(10, 14, [(0, 5, 4, 4, 0xffffff), (4, 3, 3, 8, 0xffffff), (7, 1, 3, 12, 0xffffff)]),
    png(10, 14, [(6, 5, 4, 4, 0xffffff), (3, 3, 3, 8, 0xffffff), (0, 1, 3, 12, 0xffffff)]),
    png(10, 3, [(0, 0, 10, 3, 0xffff60)]), png(10, 3, [(4, 0, 6, 3, 0xffa000)]),
    png(10, 3, [(0, 0, 10, 3, 0xffff60)]), png(10, 3, [(0, 0, 6, 3, 0xffa000)]),
    png(176, 144, [(0, 0, 176, 144, 0x101830), (0, 104, 176, 40, 0x303030),
                   (70, 20, 36, 84, 0x808080), (80, 4, 16, 16, 0xd0d0d0)]),
    png(90, 13, digit_parts),
    png(13, 5, [(0, 0, 13, 5, 0xffe080)]), png(13, 5, [(0, 1, 13, 3, 0xffe080)]),
    png(13, 5, [(0, 0, 13, 5, 0xffe080)]), png(13, 5, [(0, 1, 13, 3, 0xffe080)]),
]
assert len(cookies) == 24


# ---------------------------------------------------------------- the level
class Block:
    def __init__(self, bx, by, w, h):
        self.bx, self.by, self.w, self.h = bx, by, w, h
        self.cols, self.rows = w * 8, h * 6
        self.tiles = [[AIR] * self.cols for _ in range(self.rows)]
        self.sprites = bytearray()
        self.count = 0
        self.entries = []

    def fill(self, c0, c1, r0, r1, t):
        for r in range(r0, r1 + 1):
            for c in range(c0, c1 + 1):
                self.tiles[r][c] = t

    def add(self, kind, col, feet_row, *extra):
        """A sprite standing at tile column col with its feet on the last row of feet_row."""
        self.sprites += u8(kind) + s16(col * 24) + s16(feet_row * 24 + 23)
        for field, size in extra:
            self.sprites += s16(field) if size == 2 else u8(field)
        self.count += 1

    def record(self):
        data = u8(self.count) + self.sprites + u8(len(self.entries))
        for (x, y) in self.entries:
            data += s16(x) + s16(y)
        return data + u8(0)


def enemy_fields(range_l, range_r, hp, state, left=False):
    return [(range_l, 2), (range_r, 2), (hp, 1), (state | (0x10 if left else 0), 1)]


PATROL, SLEEP, STAND = 1, 2, 3
KEY_STORE, BOMB, BOMB_SITE = 0, 1, 2          # flag slots, at iFlags[slot + 7]
DOOR_NAMES = ['\u4ed3\u5e93', '\u70b8\u836f', '\u53d1\u5c04\u67b6']

# Block 0: the start, where every move can be tried.
b0 = Block(0, 1, 3, 1)
b0.fill(0, 23, 5, 5, WALL)
b0.fill(0, 0, 1, 4, WALL)
b0.fill(10, 11, 4, 4, WALL)                   # a step one tile high
b0.fill(14, 15, 3, 4, WALL)                   # a ledge two tiles high
b0.fill(18, 20, 2, 2, BAR)                    # a bar to hang from
b0.fill(23, 23, 3, 4, EXIT_R)
b0.add(18, 1, 4)                              # save point
b0.add(0, 7, 4)                               # box
b0.add(8, 16, 4)                              # cigarette
b0.add(9, 17, 4)                              # beer
b0.add(15, 12, 4)                             # uniform
b0.add(16, 21, 4)                             # bullets
b0.add(17, 22, 4)                             # map

# Block 1: the guards, the key and the wire cutter; a ladder up, the mission door on the way on.
b1 = Block(3, 1, 3, 1)
b1.fill(0, 23, 0, 0, WALL)
b1.fill(0, 23, 5, 5, WALL)
b1.fill(0, 0, 3, 4, EXIT_L)
b1.fill(23, 23, 3, 4, EXIT_R)
b1.fill(18, 18, 0, 0, AIR)
b1.fill(18, 18, 1, 1, EXIT_U)
b1.fill(18, 18, 2, 4, STAIR)
b1.add(3, 8, 4, *enemy_fields(120, 264, 2, PATROL))
b1.add(3, 14, 4, *enemy_fields(336, 336, 2, SLEEP))
b1.add(3, 20, 4, *enemy_fields(384, 480, 2, STAND, left=True))
b1.add(13, 15, 4, (KEY_STORE, 1))
b1.add(10, 5, 4)                              # wire cutter
b1.add(14, 3, 4)                              # heart
b1.add(25, 21, 4, (0, 1))                     # mission door: opens after mission 0
b1.entries = [(312, 119), (456, 119)]

# Block 2: above block 1; the store behind the key door, the bomb behind the wire fence.
b2 = Block(3, 0, 3, 1)
b2.fill(0, 23, 5, 5, WALL)
b2.fill(0, 0, 0, 4, WALL)
b2.fill(23, 23, 0, 4, WALL)
b2.fill(18, 18, 4, 4, EXIT_D)
b2.add(6, 12, 4, (KEY_STORE, 1))              # key door
b2.add(5, 6, 4)                               # wire fence
b2.add(11, 3, 4, (BOMB, 1))                   # bomb
b2.add(16, 20, 4)                             # bullets
b2.add(3, 9, 4, *enemy_fields(168, 264, 2, PATROL, left=True))
b2.add(4, 15, 4, *enemy_fields(312, 360, 3, STAND, left=True))

# Block 3: two cells high; the elevator, the drop, the bomb site and the commander.
b3 = Block(6, 1, 4, 2)
b3.fill(0, 31, 0, 0, WALL)
b3.fill(0, 31, 11, 11, WALL)
b3.fill(0, 31, 5, 5, WALL)
b3.fill(0, 0, 6, 10, WALL)
b3.fill(31, 31, 1, 10, WALL)
b3.fill(0, 0, 3, 4, EXIT_L)
b3.fill(6, 7, 5, 5, AIR)                      # the elevator shaft
b3.fill(6, 7, 11, 11, PIT)
b3.fill(12, 13, 5, 5, AIR)                    # a drop of six tiles
ELEVATOR_LOW, ELEVATOR_HIGH = 11 * 24 + 7, 5 * 24 + 7
b3.sprites += u8(7) + s16(6 * 24) + s16(ELEVATOR_LOW) + s16(ELEVATOR_LOW) + s16(ELEVATOR_HIGH) + u8(1)
b3.count += 1
b3.add(12, 4, 4, (1, 1))                      # the switch of elevator 1
b3.add(24, 11, 10, (BOMB_SITE, 1))
b3.add(26, 20, 10, *enemy_fields(264, 600, 3, PATROL, left=True))
b3.entries = [(600, 263)]

BLOCKS = [b0, b1, b2, b3]
START = (0, 72, 119)

# Missions: type, data, text, map targets (absolute global cells).
MISSIONS = [
    (3, [1, KEY_STORE],
     '\u6f5c\u5165\u57fa\u5730\uff0c\u4ece\u5de1\u903b\u7684\u5fb7\u519b\u624b\u4e2d\u627e\u5230'
     '\u4ed3\u5e93\u7684\u94a5\u5319\u3002', [(4, 1), (4, 0)]),
    (1, [2, 168, 0, 264, 144],
     '\u7528\u94a5\u5319\u6253\u5f00\u4ed3\u5e93\u7684\u95e8\uff0c\u8fdb\u5165\u4ed3\u5e93\u6df1'
     '\u5904\u3002', [(4, 0)]),
    (0, [BOMB_SITE + 7, 1],
     '\u627e\u5230\u70b8\u836f\uff0c\u628a\u5b83\u5b89\u653e\u5728\u5730\u4e0b\u7684\u706b\u7bad'
     '\u53d1\u5c04\u67b6\u4e0a\u3002', [(3, 0), (7, 2)]),
    (2, [],
     '\u51fb\u6bd9\u5b88\u536b\u53d1\u5c04\u67b6\u7684\u5fb7\u519b\u6307\u6325\u5b98\u3002',
     [(8, 2)]),
]


def build_level():
    pool = ''
    desc = []
    for m in MISSIONS:
        desc.append((len(pool), len(m[2])))
        pool += m[2]
    names = []
    for n in DOOR_NAMES:
        names.append((len(pool), len(n)))
        pool += n
    string = s16(len(pool)) + b''.join(s16(ord(c)) for c in pool) + s16(len(names))
    string += b''.join(s16(a) + s16(b) for a, b in names)

    mission_data = []
    head = b''
    for i, (kind, data, text, targets) in enumerate(MISSIONS):
        p = len(mission_data)
        mission_data += data
        t = len(mission_data)
        for cell in targets:
            mission_data += list(cell)
        head += u8(kind) + s16(p) + s16(desc[i][0]) + s16(desc[i][1]) + u8(len(targets)) + s16(t)

    whole_map = bytearray()
    whole_sprites = bytearray()
    blocks = b''
    for b in BLOCKS:
        blocks += bytes([b.bx, b.by, b.w, b.h, 1]) + s16(len(whole_map)) + s16(len(whole_sprites))
        whole_map += bytes(t for row in b.tiles for t in row)
        whole_sprites += b.record()
    assert len(whole_map) <= 7920 and len(whole_sprites) <= 2987

    images = [img for g in groups for img in g]
    buffer_size = sum(img[5] * img[6] for img in images)
    max_image = max(img[5] * img[6] for img in images)
    assert buffer_size <= 65535
    base = s16(len(DOOR_NAMES) + 1) + u8(len(TILE_TYPES)) + s16(len(images)) + s16(buffer_size)
    base += s16(max_image) + u8(16) + s16(START[0]) + s16(START[1]) + s16(START[2])
    base += u8(len(MISSIONS)) + head + s16(len(mission_data))
    base += b''.join(s16(v) for v in mission_data)
    base += s16(len(BLOCKS)) + blocks
    return base, string, bytes(whole_map), bytes(whole_sprites)


def main():
    os.makedirs(OUT, exist_ok=True)
    base, string, whole_map, whole_sprites = build_level()
    write('base', base)
    write('string', string)
    write('map', whole_map)
    write('sprites', whole_sprites)
    write('tiletype', bytes(TILE_TYPES))
    write('pal', b''.join(s16(c) for c in PAL))
    write('tile', b''.join(u8(1) + pack4(tile_pixels(t)) for t in range(len(TILE_TYPES))))
    write('sprite', b''.join(u8(len(g)) + b''.join(g) for g in groups))
    write('logos', u8(len(logos)) + b''.join(logos))
    write('i', b''.join(cookies))
    # Placeholder tunes in the phone's ringing-tone layout: a header and silence.
    write('s0', bytes([2, 74, 58, 64, 4, 0]) + bytes(2060))
    write('s1', bytes([2, 74, 58, 64, 4, 0]) + bytes(4398))


if __name__ == '__main__':
    main()
