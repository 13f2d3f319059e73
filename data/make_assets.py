#!/usr/bin/env python3
"""Writes the game's data files (plainest working form) into 002_artofwar2/src/main/assets/s0/:
the settings and texts, art, tables, menus and mission 1.

Run from anywhere: python3 data/make_assets.py.  Only the standard library is used; the output is
the same on every run.  data/README.md says what each file holds and which code reads it.
"""
import math, os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
OUT = os.path.join(ROOT, '002_artofwar2', 'src', 'main', 'assets', 's0')

# ---------------------------------------------------------------- helpers
def utf(s):                                   # DataOutputStream.writeUTF (modified UTF-8)
    b = bytearray()
    for u in struct.unpack('<%dH' % (len(s.encode('utf-16-le')) // 2), s.encode('utf-16-le')):
        if 0 < u < 0x80: b.append(u)
        elif u < 0x800: b += bytes([0xC0 | u >> 6, 0x80 | u & 0x3F])
        else: b += bytes([0xE0 | u >> 12, 0x80 | u >> 6 & 0x3F, 0x80 | u & 0x3F])
    return struct.pack('>H', len(b)) + bytes(b)

GLYPHS = {'O': '111101101101111', 'K': '101101110101101', 'B': '110101110101110',
          'A': '010101111101101', 'C': '011100100100011', 'M': '101111111101101',
          'P': '110101110100100'}   # 3x5 pixel letters for button words

def png(w, h, rgb, word='', blocks=()):      # one solid colour, 8-bit RGB, no filter; blocks
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    px = [bytearray(bytes(rgb) * w) for _ in range(h)]   # (x, y, w, h, rgb) of other colours on it;
    for bx, by, bw, bh, c in blocks:                     # a button's word in white, letters 6x10,
        for y in range(by, by + bh): px[y][3 * bx:3 * (bx + bw)] = bytes(c) * bw   # 2 apart
    x0, y0 = (w - 8 * len(word) + 2) // 2, (h - 10) // 2
    for n, ch in enumerate(word):
        for i, bit in enumerate(GLYPHS[ch]):
            for dy in (0, 1):
                for dx in (0, 1):
                    if bit == '1':
                        x, y = x0 + 8 * n + 2 * (i % 3) + dx, y0 + 2 * (i // 3) + dy
                        px[y][3 * x:3 * x + 3] = b'\xff\xff\xff'
    raw = b''.join(b'\0' + bytes(r) for r in px)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

def sbytes(r):                                # a row of byte values (0..255 or negative) as signed bytes
    return struct.pack('%db' % len(r), *[v - 256 if v > 127 else v for v in r])

def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f: f.write(data)

# ---------------------------------------------------------------- texts (Fonts.textTables rows 0..3)
ROWS = [120, 128, 96, 60]                     # entries per row; unnamed ones read "r_c"
TEXT = {0: {0: 'Menu', 1: 'Shop', 2: 'Back', 4: 'Get more', 5: 'Main menu', 6: 'Play', 7: 'Missions',
            8: 'Options', 9: 'Exit game?', 10: 'Help', 11: 'About', 12: 'Sound', 13: 'Account',
            14: 'Extras', 15: 'Play', 16: 'Options', 17: 'Help', 18: 'About', 19: 'More games',
            20: 'Exit', 21: 'Yes', 22: 'No', 23: 'Continue', 24: 'New game', 25: 'Mission 1',
            26: 'Resume', 27: 'Main menu', 28: 'Start', 29: 'Sound on', 30: 'Sound: off',
            31: 'Sound: on', 32: 'Detail: low', 33: 'Detail: medium', 34: 'Detail: high',
            35: 'Keys', 36: 'Battle', 37: 'Menus', 38: 'Next', 39: 'Orders', 40: 'Downloads',
            41: 'Victory', 42: 'Defeat', 43: 'Save, main menu', 49: 'Soldier', 50: 'Archer', 65: 'Barracks', 66: 'House',
            94: 'Recruit', 95: 'Captain', 96: 'General', 109: 'Time', 110: 'Red lost: units, buildings',
            111: 'Blue lost: units, buildings', 112: 'Score', 113: 'Total'},
        1: {20: 'Play with sound?&&Select: yes&Back: no',
            1: 'Up and down move the highlight in a list and scroll a page of text. Select (the '
               'middle key or the left soft key) opens the item under the highlight. Back (the '
               'right soft key) returns to the screen before. On the map the arrow keys move the '
               'cursor and the view follows it; select gives the order shown at the bottom.',
            2: 'Each side starts with a few units and a base. Select a unit, then a cell: the unit '
               'walks there, or attacks what stands in it. Buildings make new units when you have '
               'the money for them. The mission is won when the other side has no units and no '
               'buildings left, and lost when yours are gone.',
            3: 'Play starts a mission or continues the last one. Options turn the sound on or off '
               'and set the detail of the map drawing: low draws the least and runs fastest, high '
               'scrolls smoothly. Help holds these pages and About tells what this program is. '
               'Exit asks once more and then closes the program. The game keeps your progress '
               'between runs.',
            12: 'A small war game on a grid of cells.&&Version [VER]&&The art and the words in '
                'this build are plain stand-ins.',
            18: 'The red keep has fallen and its army is gone. The valley is yours.',
            19: 'Your keep and your army are lost. The valley belongs to red.',
            40: 'The list is empty.', 42: 'Open the support page?', 44: 'Please wait...',
            46: 'The pack is downloaded.', 47: 'There is no room for the pack.', 48: 'Delete this pack?',
            125: 'Pull this building down?&&Select: yes&Back: no'},
        2: {0: 'Red holds the north of the valley. Destroy its keep, its barracks and every '
               'soldier it has; if blue loses all its units and buildings, the mission is lost.&&'
               'Select a soldier, then a cell to walk to or an enemy to attack. Select the keep '
               'to build, the barracks to train.',
            95: 'A map from the shop. Destroy every red unit and building; if blue loses all of its '
                'own, the map is lost.'},
        3: {0: 'Unlock', 2: 'OK', 3: 'Cancel', 4: 'Your name', 5: 'Please wait...', 6: 'Done.',
            7: 'That did not work.', 8: 'Please try again later.', 9: 'Opening the link...',
            12: 'New maps are under Extras.', 18: 'Error', 19: 'You have this pack.',
            22: 'Buy for [S]? Balance: [B]', 26: 'Not enough balance.', 30: 'Account', 31: 'Price',
            32: 'Top up by SMS', 33: 'Service page', 35: 'Account', 36: 'Saved to the account:',
            37: 'Campaign', 38: 'Extra missions', 42: 'Save your progress to the account?',
            43: 'Nothing new to save.', 51: 'Paused'}}
for m in range(8): TEXT[0][79 + m] = 'Mission %d' % (m + 1)
for m, s in enumerate(['First steps', 'The ford', 'Two hills', 'The bridge', 'Night march',
                       'The fort', 'Last stand']): TEXT[0][87 + m] = s

# settings read by name (untagged: GameConfig.loadAll reads them); the defaults the code uses
SETTINGS = [('GAME_ID', '1'), ('PROV_ID', 'local'), ('LANG_ID', 'en'), ('PROD_ID', '1'),
            ('PORT_ID', '1'), ('DEFFNT', '1'), ('LSK1', '-6'), ('LSK2', '-6'), ('RSK1', '-7'),
            ('RSK2', '-7'), ('PRODY', '2'), ('PRODMAX', '2'), ('PRODMIN', '0'), ('ORIENT', '0')]

def sn8p():
    lines = ['%s: %s' % kv for kv in SETTINGS]
    for r, n in enumerate(ROWS):
        lines += ['%d_%d: %s' % (r, c, TEXT.get(r, {}).get(c, '%d_%d' % (r, c))) for c in range(n)]
    return b''.join(utf(l) for l in lines)

# ---------------------------------------------------------------- images (/i0) and /d0 tables
BLUE, RED = [(30, 50, 140), (60, 90, 160), (90, 120, 190)], [(140, 30, 30), (170, 70, 50), (200, 110, 90)]
UI = [(255, 220, 0), (255, 255, 255), (0, 0, 0), (60, 200, 60),      # 11: 64x32 blocks, row 0
      (240, 170, 0), (230, 40, 40), (110, 110, 110), (255, 140, 0)]   # row 1
IMAGES = [(220, 250, (27, 42, 64)),           # 0 panel body, dark navy
          (200, 24, (53, 85, 127)),           # 1 title band, blue
          (8, 8, (255, 213, 43)),             # 2 highlight marker, gold
          (24, 8, (127, 168, 216)),           # 3 scroll arrow, light blue
          (44, 20, (47, 143, 70), 'OK'),      # 4 confirm soft key, green
          (44, 20, (184, 60, 60), 'BACK'),    # 5 back soft key, red
          (120, 20, (76, 140, 60), '', [(30, 0, 30, 20, (100, 160, 70)), (60, 0, 30, 20, (190, 170, 110)),
                                        (90, 0, 30, 20, (50, 100, 200))]),   # 6 grass, meadow, sand, water
          (150, 40, BLUE[0], '', [(60, 0, 60, 40, BLUE[1]), (120, 0, 30, 40, BLUE[2])]),  # 7 keep, barracks, house
          (28, 14, (40, 110, 255), '', [(14, 0, 14, 14, (60, 210, 255))]),  # 8 blue soldier, archer
          (28, 14, (230, 40, 40), '', [(14, 0, 14, 14, (250, 150, 40))]),   # 9 the same for red (flipped side)
          (150, 40, RED[0], '', [(60, 0, 60, 40, RED[1]), (120, 0, 30, 40, RED[2])]),     # 10 red buildings
          (256, 64, UI[0], '', [(64 * (k % 4), 32 * (k // 4), 64, 32, c) for k, c in enumerate(UI)]),
          (93, 72, (255, 230, 80)),           # 12 arrow in flight: the dot of its mask (below) at 89..91, 69..71
          (240, 14, (16, 24, 32)),            # 13 top bar of the battle
          (30, 14, (60, 80, 110), 'MAP')]     # 14 minimap button
MASKS = {12: png(93, 72, (0, 0, 0), '', [(89, 69, 3, 3, (0, 0, 255))])}  # blue = alpha

def i0():
    out = b''
    for n, image in enumerate(IMAGES):        # entry pairs: image, then its mask (length 0: none)
        p, m = png(*image), MASKS.get(n, b'')
        out += struct.pack('>I', len(p))[1:] + p + struct.pack('>I', len(m))[1:] + m
    return out + b'\xff'

def ui(k, w, h): return (11, 64 * (k % 4), 32 * (k // 4), w, h)   # a w x h piece of UI colour k
NS, NG, NA, NFIG = 2100, 2300, 320, 146       # ids the code can name: sprites, groups, animations, figures
# sprites: id -> (image, x, y, w, h); 7 and 8 only give the size of touch areas
SPRITES = {1: (0, 0, 0, 220, 250), 2: (1, 0, 0, 200, 24), 3: (2, 0, 0, 8, 8), 4: (3, 0, 0, 24, 8),
           5: (4, 0, 0, 44, 20), 6: (5, 0, 0, 44, 20), 7: (0, 0, 0, 100, 24), 8: (0, 0, 0, 60, 30),
           24: (7, 2, 2, 56, 36), 25: (7, 62, 2, 56, 36), 26: (7, 122, 2, 26, 16),   # blue keep, barracks, house
           27: (10, 2, 2, 56, 36), 28: (10, 62, 2, 56, 36), 29: (10, 122, 2, 26, 16),  # red
           30: (8, 0, 0, 14, 14), 31: (8, 14, 0, 14, 14),   # soldier, archer (image 9 for side 1)
           32: ui(6, 12, 6), 33: ui(0, 30, 2), 34: ui(0, 2, 20), 35: ui(5, 30, 2), 36: ui(5, 2, 20),
           37: ui(7, 6, 6), 38: (13, 0, 0, 240, 14), 39: (14, 0, 0, 30, 14), 40: (0, 0, 0, 200, 100),
           41: ui(2, 24, 4), 42: ui(1, 16, 2), 44: ui(0, 4, 4), 45: (7, 62, 2, 20, 14),
           46: (7, 122, 2, 14, 14), 47: ui(2, 54, 6), 48: ui(2, 40, 16), 49: ui(4, 16, 16),
           55: ui(0, 8, 2), 56: ui(0, 2, 8), 57: ui(5, 8, 2), 58: ui(5, 2, 8),   # corner bars
           1397: ui(3, 32, 2), 1398: ui(4, 32, 2), 1399: ui(5, 32, 2),   # health: high, half, low
           1400: ui(1, 32, 2), 1401: ui(6, 32, 2), 1402: ui(4, 32, 2)}   # production, building, research
for k in range(4): SPRITES[20 + k] = (6, 30 * k, 0, 30, 20)               # tiles
for k in range(5): SPRITES[50 + k] = ui(2, 32 + 10 * k, 5)                # building health bar frames
for k in range(32): SPRITES[1277 + k] = (12, 0, 0, 93, 72)                # arrows, drawn 90, 60 up-left
G_UP, G_DOWN, G_OK, G_BACK = 10, 11, 12, 14
def box(h, v): return [(h, 0, 0), (h, 0, 18), (v, 0, 0), (v, 28, 0)]   # a cell's outline
YELLOW, REDBOX = box(33, 34), box(35, 36)
# groups: id -> [(sprite, x, y)]   (part kind 0 = sprite; none of these nests a group)
GROUPS = {G_UP: [(4, -12, 0)], G_DOWN: [(4, -12, 0)], G_OK: [(5, 0, 0)], G_OK + 1: [(5, 0, 0)],
          G_BACK: [(6, 0, 0)], G_BACK + 1: [(6, 0, 0)], 104: YELLOW, 105: REDBOX,
          106: [(39, 0, 0)], 107: [(39, 0, 0)], 108: [(30, 0, 0)], 109: [(31, 0, 0)],
          110: [(45, 0, 0)], 111: [(46, 0, 0)], 112: [(49, 0, 0)], 113: [(49, 0, 0)],
          114: [(47, 0, 0)], 115: [(48, 0, 0)], 2039: YELLOW[:1], 2040: YELLOW[1:2],
          2041: YELLOW[2:3], 2042: YELLOW[3:], 2044: YELLOW, 2045: REDBOX, 2062: [(44, 198, 198)]}
for k in range(4): GROUPS[100 + k] = [(20 + k, 0, 0)]                    # tiles 0..3
CORNERS = [((0, 0), (0, 0)), ((22, 0), (28, 0)), ((0, 18), (0, 12)), ((22, 18), (28, 12))]  # h, v bar
for k, ((hx, hy), (vx, vy)) in enumerate(CORNERS):    # the corners of a marked building, own and enemy
    GROUPS[2015 + k], GROUPS[2023 + k] = [(55, hx, hy), (56, vx, vy)], [(57, hx, hy), (58, vx, vy)]
for k in range(4): GROUPS[1811 + k] = [(42, 97, 78)]                      # under a selected unit
for k in range(9): GROUPS[1854 + k] = [(41, 93, 60)]                      # unit health bar frame
for k in range(5): GROUPS[1863 + k] = [(50 + k, 74 - 5 * k, 62)]          # building health bar frame
for k in range(10):                           # 1902+k: markers either side of a row k*10+40 px wide
    GROUPS[1902 + k] = [(3, 53 - 5 * k, 55), (3, 119 + 5 * k, 55)]
# animations: id -> frames (sprite or group, x, y, kind 0 sprite / 1 group); unnamed ids: frame 0, empty
ANIMS = {}
for a in (249, 250, 251, 253, 254, 257, 258): ANIMS[a] = [(104, 0, 0, 1)]   # cursor, own unit marked
for a in (252, 255, 256, 259, 260): ANIMS[a] = [(105, 0, 0, 1)]             # enemy unit marked
for k in range(4): ANIMS[261 + k], ANIMS[265 + k] = [(2015 + k, 0, 0, 1)], [(2023 + k, 0, 0, 1)]
for a in range(11, 59): ANIMS[a] = [(37, 12, 7, 0), (37, 12, 7, 0)]    # a hit or a fall: an orange flash
# units: identity (frameSets[type][state] + facing) -> frames; a frame -> parts (sprite, x, y)
SOLDIER, ARCHER, CORPSE = [[(30, 8, 3)], [(30, 8, 2)], [(30, 11, 3)]], [[(31, 8, 3)], [(31, 8, 2)], [(31, 8, 5)]], [(32, 9, 9)]
UFRAMES = SOLDIER + ARCHER + [CORPSE] * 3     # frames 0..2 soldier still, step, strike; 3..5 archer; 6..8 fallen
IDENT = {}
for f in range(8):
    IDENT[142 + f], IDENT[150 + f], IDENT[134 + f] = (0, 0), (0, 2), (0, 1)   # type 0: still, strike, walk
    IDENT[166 + f], IDENT[174 + f], IDENT[158 + f] = (3, 3), (3, 5), (3, 4)   # type 2
for f in range(231, 263): IDENT[f] = (6, 8)
NID = 270
def building(sprite): return [(sprite, 0, 0, 0, 1, 0)]
# figure parts: (sprite, x, y, kind, tag, type); tag 2 = a callback element of that type
def panel(): return [(1, -110, -125, 0, 1, 0), (2, -100, -120, 0, 1, 0)]
def el(typ, *parts): return [(spr, x, y, 0, 2, typ) for spr, x, y in parts]
def arrows(l, r): return el(0, (112, l, -28), (0, 0, 0)) + el(1, (113, r, -28), (0, 0, 0)) \
    + el(15, (49, l, -28), (49, r, -28))     # left, right; their touch areas (keys 4 and 6)
FIGURES = {
    0: building(24), 1: building(26), 2: building(25), 8: building(27), 9: building(29), 10: building(28),
    134: [(38, 0, 0, 0, 0, 0), (30, 40, 0, 0, 0, 0), (3, 110, 3, 0, 0, 0)] + el(5, (106, 2, 0))
         + el(15, (39, 2, 0)) + el(0, (0, 0, 0), (0, 0, 0), (0, 56, 1))       # MAP (touch), units
         + el(2, (0, 0, 0), (0, 0, 0), (0, 122, 1)),                          # money
    135: [(40, -100, -50, 0, 0, 0), (3, 44, 6, 0, 0, 0)] + el(4, (0, 0, -46)) + el(5, (108, -7, -30))
         + arrows(-70, 54) + el(2, (G_UP, 0, -10), (0, 0, 0)) + el(3, (G_DOWN, 0, 24), (0, 0, 0))
         + el(6, (0, 0, 4)) + el(10, (0, 64, 4)) + el(11, (114, -27, 36), (1400, -26, 37)),
    136: [(40, -100, -50, 0, 0, 0), (3, -16, 10, 0, 0, 0)] + el(2, (0, 0, -46)) + el(3, (110, -10, -26))
         + arrows(-70, 54) + el(4, (0, 4, 6)),
    139: panel() + [(0, 0, -116, 0, 2, 0),                          # title
                    (0, -100, -112, 0, 2, 1), (0, -100, -88, 0, 2, 1),  # box top: no title / title
                    (0, 100, 112, 0, 2, 2),                         # box bottom right: items / text
                    (G_DOWN, 0, 114, 0, 2, 3), (G_UP, 0, -95, 0, 2, 4),
                    (7, -50, 110, 0, 2, 15), (7, -50, -100, 0, 2, 15)],  # touch: down, up
    141: panel() + [(0, 0, -116, 0, 2, 6), (0, 0, -40, 0, 2, 6)]    # mission title, name; the score:
         + el(0, (0, -90, -80), (0, 90, -80)) + el(1, (0, 0, -50), (0, -60, -32)) + el(2, (0, 60, -32))
         + el(3, (0, 0, -6), (0, -60, 12)) + el(4, (0, 60, 12)) + el(5, (0, -90, 40), (0, 90, 40))
         + el(7, (0, -90, 60), (0, 90, 60)),
    142: panel(),
    144: [(G_OK, 2, -22, 0, 2, 0), (G_BACK, 194, -22, 0, 2, 1),      # soft keys at the bottom
          (8, 0, -30, 0, 2, 15), (8, 180, -30, 0, 2, 15)],          # their touch areas
    145: el(1, (115, 100, -38), (0, 120, -37))}                     # number of units selected
SIZE = {0: (2, 2), 1: (1, 1), 2: (2, 2), 8: (2, 2), 9: (1, 1), 10: (2, 2)}   # building footprints

def d0():
    b = [[0] * n for n in [NS] * 6] + [[] for _ in range(20)]          # 26 byte rows
    s = [[0] * NG, [-1] * NG, [], [], [], [0] * NA, [0] * NA, [0]] + [[] for _ in range(3)] \
        + [[0] * NID, [0] * NID, []] + [[0] * NFIG, [-1] * NFIG, [], []]  # 18 short rows
    for i, spr in SPRITES.items():
        for r in range(5): b[r][i] = spr[r]
    b[6], b[7], b[8], b[9] = [], [0], [0], [1]   # animation frame 0 = empty group 0, for every id
    for g, parts in sorted(GROUPS.items()):
        s[0][g], s[1][g] = len(s[2]), len(s[2]) + len(parts) - 1
        for spr, x, y in parts: s[2].append(spr); s[3].append(x); s[4].append(y); b[6].append(0)
    for a, frames in sorted(ANIMS.items()):
        s[5][a], s[6][a] = len(s[7]), len(s[7]) + len(frames) - 1
        for spr, x, y, kind in frames: s[7].append(spr); b[7].append(x); b[8].append(y); b[9].append(kind)
    for f, parts in enumerate(UFRAMES):           # frame f draws part list f, parts: sprites on layer 0
        s[13].append(f); b[15].append(0); b[16].append(0)
        s[8].append(len(s[10])); s[9].append(len(s[10]) + len(parts) - 1)
        for spr, x, y in parts: s[10].append(spr); b[10].append(x); b[11].append(y); b[12].append(0); b[13].append(0)
    for i, (first, last) in IDENT.items(): s[11][i], s[12][i] = first, last
    for f, parts in sorted(FIGURES.items()):
        s[14][f], s[15][f] = len(s[16]), len(s[16]) + len(parts) - 1
        for spr, x, y, kind, tag, typ in parts:
            s[16].append(spr); s[17].append(x); b[20].append(y); b[23].append(kind)
            b[24].append(tag); b[25].append(typ)
    b[18], b[19] = [SIZE.get(t, (0, 0))[0] for t in range(NFIG)], [SIZE.get(t, (0, 0))[1] for t in range(NFIG)]
    out = b''.join(struct.pack('>h', len(r)) + sbytes(r) for r in b)
    return out + b''.join(struct.pack('>h%dh' % len(r), len(r), *r) for r in s)

def ml():                                     # tileset 0: tile -> group, 30 values: tile classes
    cls = [0, 1, 2, 3, 4, 5] + [0] * 7 + [3, 10, 10] + [0] * 14   # one tile per class, 3+ is water
    return struct.pack('>bh4h', 1, 4, 100, 101, 102, 103) + struct.pack('>30h', *cls)

# ---------------------------------------------------------------- battle tables (/a 0..79, 92..132)
DX, DY = [0, 1, 1, 1, 0, -1, -1, -1], [-1, -1, 0, 1, 1, 1, 0, -1]   # directions 0..7: up, then clockwise
def direction(dx, dy): return round(math.degrees(math.atan2(dx, -dy)) / 45) % 8
def step(k, n, size): return round(size * k / n) - (size if k >= (n + 1) // 2 else 0)  # pixels into a cell
NT = 19                                       # unit types 0..18 (0 soldier, 2 archer), buildings 0..14
def per_type(d, default=0, n=NT): return [d.get(t, default) for t in range(n)]
def weapons(*v): return list(v) + [1] * (25 - len(v))   # weapon 0 sword, 1 bow; the rest unused
BLDG = {0: 90, 1: 70, 2: 70, 8: 90, 9: 70, 10: 70}  # keep, house, barracks (side 0; +8 side 1)
MINI = [(-101, (0, 0, 0)), (-51, (150, 30, 30)), (-1, (30, 60, 160)), (0, (76, 140, 60)),
        (50, (60, 170, 255)), (100, (255, 90, 60)), (126, (50, 100, 200)), (127, (76, 140, 60)),
        (1100, (120, 120, 160)), (1200, (160, 120, 120))] + [(32767, (0, 0, 0))] * 5   # cell <= value
BATTLE = {
    0: [v for st in range(8) for v in ((1 if st & 4 else -1) * (st & 1), (1 if st & 2 else -1) * (1 - (st & 1)),
                                       1 if st & 4 else -1, 1 if st & 2 else -1)],  # straight, diagonal
    1: DX + DY, 2: [direction(i % 3 - 1, i // 3 - 1) for i in range(9)],
    3: [direction(i // 3 - 1, i % 3 - 1) for i in range(9)],
    4: [min(round(math.hypot(x - 15, y - 15)), 31) << 3 | direction(x - 15, y - 15) for y in range(31) for x in range(31)],
    5: [round(4 * math.hypot(i % 21, i // 21)) for i in range(441)],      # flight distance
    6: [31 - 2 * abs(k - 15) for k in range(31)], 7: [30 - 2 * r for r in range(16)],  # seen: a diamond
    8: [8] * 72, 9: [128] * 72,              # the battle save: bits and bias per unit field
    10: [1, 51, 1, 51], 11: [50, 100, 50, 100], 12: [1, 0, -1, 0, 0, 1, 0, -1],  # ids per side; scrolls
    16: [40] * 4,                             # frames per point healed
    17: [step(k, 6, 30) for k in range(6)], 18: [step(k, 8, 30) for k in range(8)],   # walking: x
    19: [step(k, 6, 20) for k in range(6)], 21: [step(k, 8, 20) for k in range(8)],   # and y
    20: [0, 0], 22: [0, 0], 23: [6, 6], 24: [8, 8],  # frames per cell, straight and diagonal
    27: [1] * NT, 28: per_type({2: 5}, 4), 29: per_type({0: 1}), 30: per_type({0: 1, 2: 4}),
    31: per_type({0: 30, 2: 15}),              # per type: walk, sight, armour, reach, attack shown
    32: [0] * 3 * NT, 33: [0 if d % 8 == 0 else 1 if d % 8 <= 4 else -1 for d in range(-7, 8)],
    34: [w for t in range(NT) for w in ({0: [0, -1, -1], 2: [1, -1, -1]}.get(t, [-1] * 3))],
    35: weapons(30, 15), 36: weapons(1, 4), 37: weapons(8, 12), 38: weapons(20, 6),  # damage, range,
    40: [4] * 25, 45: weapons(4, 6),          # reload, speed; aim, frame of the blow
    42: per_type({0: 80, 2: 50}, 50), 43: [10] * NT, 44: [5] * NT, 51: [0] * 4, 52: [-1] * NT,
    53: [0] * 8, 54: [0] * 3, 55: [0] * 3, 56: [15, 10] * NT, 57: [0] * NT, 58: [0] * NT,
    59: per_type(BLDG, 70, 15), 60: [-1] * 15, 61: [0] * 15, 62: [0] * 30, 63: [5, 3, 20, 14] * 15,
    64: [9] * 15, 65: [4] * 15, 66: [2, 4, 6, 9], 67: [0] * 10,
    79: list(range(15)),
    92: [0, 2, 2, 1] + [0] * 10, 93: [0, 2, 2, 1] + [0] * 12,   # codes: soldier, archer, barracks, house
    94: [0, -1, 1, -1, -1, -1, -1, -1, 0, -1, 1, -1, -1, -1, -1],  # kind: keep builds, barracks trains
    95: [2, 3], 96: [0, 2], 97: [0, 1], 98: [0, 2], 108: [0, 0], 109: [0] * 15,
    114: [3, 1, 2], 115: [0] * 3, 116: [0, 2], 117: [0, 1, 2], 120: [0, 2], 121: [0, 1, 2],
    124: [0, 1, 0, 0, 0, 0, 0], 125: [0, 0, 0, 1] + [0] * 12, 126: [3] * 16,
    127: [0] * 48, 128: [0] * 48, 129: [0] * 8, 130: [50] * 3, 131: [20] * 3, 132: [10, 10]}
for c in range(3):                            # minimap colours, clear (73..75) and half-seen (76..78)
    BATTLE[73 + c] = [rgb[c] for _, rgb in MINI]
    BATTLE[76 + c] = [rgb[c] * 2 // 3 for _, rgb in MINI]
SHORTS = [[-5000, -2000, -1000, -500, -200, 0, 200, 500, 1000, 2000, 5000, 9000, 15000, 20000, 30000, 32767],
          [], [1001, 1100, 1101, 1200], [v for v, _ in MINI], [0] * NT,   # walls per side; minimap
          per_type({0: 50, 2: 60}), per_type({0: 300, 1: 80, 2: 150}, 0, 16), [0] * 48,  # unit, building cost
          [round(v * f(2 * math.pi * k / 20)) for k in range(21) for v, f in ((600, math.cos), (400, math.sin))]]

# ---------------------------------------------------------------- mission 1 (file /0) and /dmt
MAP = ['.,....,.,.....,.', '..,.......,..,..', '.....,.....:....', '..,........:..,.', '.......,...:....',
       ',......,...:.,..', '..~~.......:....', '..~~..,....:..,.', '...........:....', '.,.....,...:....',
       '...........:.,..', '......~~~~.:....', '.,....~~~~.:....', '...........:.,..', '..,......:::....',
       '.......,.:....,.', '....,::::.......', '.....:....,..,..', '..,..:..........', '.....:.....,....',
       ',....:..........', '..,..:......,...', '........,.....,.', '.,.....,........']   # . , grass : sand ~ water
TILE = '.,:~'
BUILDINGS = [(0, 2, 19), (2, 6, 20), (8, 12, 2), (10, 8, 2)]     # (type, x, y): blue keep, barracks; red
ROUTE = [11, 7, 11, 11, 11, 15, 8, 18, 5, 18]                    # red's way south, x y pairs
SCRIPT = [(25, 50, 0, 0, 0, 0),     # won when red has nothing left; blue starts with 500
          (29, 0, 0, 0, 0, 0),      # lost when blue has nothing left; shows the orders (screen 17)
          (27, 4, 17, 30, 0, 3),    # 3 blue soldiers near (4, 17): value = 30 + 3 * tier + class
          (27, 4, 17, 35, 0, 3),    # 2 blue archers
          (27, 11, 6, 31, 0, 0),    # a red soldier near (11, 6), group 0
          (27, 11, 6, 31, 0, 0),    # another
          (27, 11, 6, 34, 0, 0),    # a red archer
          (21, 0, 0, 1, 3, 0)]      # 3 s later group 0 takes its way, and again every 20..40 s

def tail(route, script):                      # what follows the unit list
    out = [0] * 6 + [0] * 6                   # spawn areas (2 x 3), reinforcement and block areas
    for g in range(3):                        # ways per group: count, bytes, the bytes, their starts
        r = route if g == 0 else []
        out += [1, len(r)] + r + [0, len(r)] if r else [0, 0, 0]
    out += [0] * 6 + [len(script)] + [v & 255 for c in script for v in c]   # waypoints, targets
    return bytes(out)

def cells(rows, buildings):                   # a map: size, tiles, blocked cells, buildings
    tiles = [TILE.index(c) for row in rows for c in row]
    runs = [[t, 0] for t in tiles[:1]]
    for t in tiles:
        if runs[-1][0] == t and runs[-1][1] < 255: runs[-1][1] += 1
        else: runs.append([t, 1])
    out = bytes([255, len(rows[0]), len(rows), 0]) + struct.pack('>H', len(runs))
    out += b''.join(bytes([n, t]) for t, n in runs) + struct.pack('>H', 0)   # runs; no objects
    for row in rows:                          # a set bit keeps the cell blocked: water
        out += struct.pack('>I', sum(1 << 31 - x for x, c in enumerate(row) if c == '~'))
    return out + bytes([len(buildings)]) + b''.join(bytes([t, x, y, 0]) for t, x, y in buildings)

def level():
    return cells(MAP, BUILDINGS) + tail(ROUTE, SCRIPT)

def dmt():                                    # the tail appended to a downloaded map: no areas or ways,
    return tail([], SCRIPT[:2]) + bytes(5)   # the two rules, no extra pages

# ---------------------------------------------------------------- menu tables (/a, /d)
NST = 114                                     # menu states 0..112 (+1 for the slice end in table 81)
# state -> command codes (each code is also the row-0 text of its label, and indexes table 83)
COMMANDS = {0: [15, 16, 17, 18, 1, 19, 20],   # Play, Options, Help, About, Shop, (hidden slot), Exit
            1: [26, 16, 17, 43],              # pause: Resume, Options, Help, Save and main menu
            4: [23, 24], 9: [28], 10: [25], 11: [30, 32], 13: [21, 22], 14: [35, 36, 37],
            12: [27], 16: [28], 17: [26], 25: [38], 26: [27], 27: [29]}
# code -> screen (>= 0) or command class (< 0), table 83
TARGET = {43: -3, 1: 6, 15: 4, 16: 11, 17: 14, 18: 19, 20: 13, 21: -5, 22: 0, 23: -2, 24: 10, 25: 9, 26: -7,
          27: 0, 28: -6, 29: 0, 30: -8, 32: -9, 35: 21, 36: 21, 37: 21, 38: 12}
TITLE = {0: 5, 4: 6, 10: 7, 11: 8, 13: 9, 14: 10, 17: 39, 19: 11, 21: 10, 25: 41, 26: 42, 27: 12,
         103: 0}                              # table 82; a page v (table 84) takes the title of state 19 + v
PAGE = {19: 0, 25: 6, 26: 7}                  # table 84: text 1_(v+12) for states >= 19
BACK = {0: -21, 4: 0, 9: 10, 10: 0, 11: 0, 12: 0, 13: 0, 14: 0, 16: 10, 17: -2, 19: 0, 21: 14,
        25: 12, 26: 0, 27: 0}                 # table 85 (-2: back to the battle)
TEXT_PAGES = [17, 19, 21, 25, 26, 27, 101, 107]   # table 89: up/down scroll text (101/107: dialogs)
SHOW_OK = [0, 1, 4, 9, 10, 11, 12, 13, 14, 16, 17, 25, 26, 27]   # table 90
SHOW_BACK = [1, 4, 9, 10, 11, 13, 14, 16, 19, 21, 27]   # table 91

def bits(states):
    t = [0] * ((NST + 7) // 8)
    for s in states: t[s >> 3] |= 1 << (s & 7)
    return t

def a():
    t80, t81 = [], []
    for st in range(NST):
        t81.append(len(t80)); t80 += COMMANDS.get(st, [])
    t = {80: t80, 81: t81, 82: [TITLE.get(i, -1) for i in range(NST)],
         83: [TARGET.get(i, -1) for i in range(ROWS[0])], 84: [PAGE.get(i, -1) for i in range(NST)],
         85: [BACK.get(i, -1) for i in range(NST)], 86: [0] * NST, 88: bits([]),
         89: bits(TEXT_PAGES), 90: bits(SHOW_OK), 91: bits(SHOW_BACK)}
    t.update(BATTLE)
    out = b''
    for i in range(139):
        r = t.get(i, [])
        out += struct.pack('<H', len(r)) + sbytes(r)
    return out + b''.join(struct.pack('<H%dH' % len(g), len(g), *[v & 0xffff for v in g]) for g in SHORTS)

def d():                                      # 4 skipped bytes, then tables 139..141 (33, 32, 95)
    return bytes(4 + 33 + 32 + 95)

# the tests' shop server (stubs/LocalServer serves src/test/shop): its catalogue (id, name, price) and
# pack 1, a 20x24 map of meadow with a sand road and a pond, a keep each, in the form loadMapData reads
SHOP = os.path.join(ROOT, 'src', 'test', 'shop')
PACK = [',' * 20] * 10 + [',,,,,~~~~,,,::::,,,,'] * 4 + [',' * 20] * 10

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for name, fn in [('sn8p', sn8p), ('i0', i0), ('d0', d0), ('ml', ml), ('a', a), ('d', d),
                     ('0', level), ('dmt', dmt)]:
        write(name, fn())
        print(name, os.path.getsize(os.path.join(OUT, name)))
    os.makedirs(SHOP, exist_ok=True)
    with open(os.path.join(SHOP, 'catalogue'), 'w') as f: f.write('1\tThe meadow\t0\n2\tThe pass\t50\n')
    with open(os.path.join(SHOP, 'pack1'), 'wb') as f: f.write(cells(PACK, [(0, 2, 19), (8, 15, 2)]))
