#!/usr/bin/env python3
"""Writes the game's data files (plainest working form) into 002_artofwar2/src/main/assets/s0/.

Run from anywhere: python3 data/make_assets.py.  Only the standard library is used; the output is
the same on every run.  data/README.md says what each file holds and which code reads it.
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '002_artofwar2', 'src', 'main', 'assets', 's0')

# ---------------------------------------------------------------- helpers
def utf(s):                                   # DataOutputStream.writeUTF (modified UTF-8)
    b = bytearray()
    for u in struct.unpack('<%dH' % (len(s.encode('utf-16-le')) // 2), s.encode('utf-16-le')):
        if 0 < u < 0x80: b.append(u)
        elif u < 0x800: b += bytes([0xC0 | u >> 6, 0x80 | u & 0x3F])
        else: b += bytes([0xE0 | u >> 12, 0x80 | u >> 6 & 0x3F, 0x80 | u & 0x3F])
    return struct.pack('>H', len(b)) + bytes(b)

GLYPHS = {'O': '111101101101111', 'K': '101101110101101', 'B': '110101110101110',
          'A': '010101111101101', 'C': '011100100100011'}   # 3x5 pixel letters for button words

def png(w, h, rgb, word=''):                  # one solid colour, 8-bit RGB, no filter; a button's
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    px = [bytearray(bytes(rgb) * w) for _ in range(h)]   # word in white, letters 6x10, 2 apart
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
ROWS = [120, 128, 64, 60]                     # entries per row; unnamed ones read "r_c"
TEXT = {0: {0: 'Menu', 1: 'Shop', 2: 'Back', 4: 'Get more', 5: 'Main menu', 6: 'Play', 7: 'Missions',
            8: 'Options', 9: 'Exit game?', 10: 'Help', 11: 'About', 12: 'Sound', 13: 'Account',
            14: 'Extras', 15: 'Play', 16: 'Options', 17: 'Help', 18: 'About', 19: 'More games',
            20: 'Exit', 21: 'Yes', 22: 'No', 23: 'Continue', 24: 'New game', 25: 'Mission 1',
            26: 'Resume', 27: 'Main menu', 28: 'Start', 29: 'Sound on', 30: 'Sound: off',
            31: 'Sound: on', 32: 'Detail: low', 33: 'Detail: medium', 34: 'Detail: high',
            35: 'Keys', 36: 'Battle', 37: 'Menus', 40: 'Downloads', 94: 'Recruit', 95: 'Captain',
            96: 'General'},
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
            40: 'The list is empty.', 42: 'Open the support page?'},
        3: {0: 'Unlock', 2: 'OK', 3: 'Cancel', 4: 'Your name', 5: 'Please wait...', 6: 'Done.',
            7: 'That did not work.', 8: 'Please try again later.', 9: 'Opening the link...',
            18: 'Error', 35: 'Account', 51: 'Paused'}}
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
IMAGES = [(220, 250, (27, 42, 64)),           # 0 panel body, dark navy
          (200, 24, (53, 85, 127)),           # 1 title band, blue
          (8, 8, (255, 213, 43)),             # 2 highlight marker, gold
          (24, 8, (127, 168, 216)),           # 3 scroll arrow, light blue
          (44, 20, (47, 143, 70), 'OK'),      # 4 confirm soft key, green
          (44, 20, (184, 60, 60), 'BACK')]    # 5 back soft key, red

def i0():
    out = b''
    for image in IMAGES:                      # entry pairs: image, then an empty mask (length 0)
        p = png(*image)
        out += struct.pack('>I', len(p))[1:] + p + b'\0\0\0'
    return out + b'\xff'

NS, NG, NA, NFIG = 2100, 2300, 320, 146       # ids the code can name: sprites, groups, animations, figures
# sprites: id -> (image, x, y, w, h); 7 and 8 only give the size of touch areas
SPRITES = {1: (0, 0, 0, 220, 250), 2: (1, 0, 0, 200, 24), 3: (2, 0, 0, 8, 8), 4: (3, 0, 0, 24, 8),
           5: (4, 0, 0, 44, 20), 6: (5, 0, 0, 44, 20), 7: (0, 0, 0, 100, 24), 8: (0, 0, 0, 60, 30)}
G_UP, G_DOWN, G_OK, G_BACK = 10, 11, 12, 14
# groups: id -> [(sprite, x, y)]   (part kind 0 = sprite; none of these nests a group)
GROUPS = {G_UP: [(4, -12, 0)], G_DOWN: [(4, -12, 0)], G_OK: [(5, 0, 0)], G_OK + 1: [(5, 0, 0)],
          G_BACK: [(6, 0, 0)], G_BACK + 1: [(6, 0, 0)]}
for k in range(10):                           # 1902+k: markers either side of a row k*10+40 px wide
    GROUPS[1902 + k] = [(3, 53 - 5 * k, 55), (3, 119 + 5 * k, 55)]
# figure parts: (sprite, x, y, kind, tag, type); tag 2 = a callback element of that type
def panel(): return [(1, -110, -125, 0, 1, 0), (2, -100, -120, 0, 1, 0)]
FIGURES = {
    139: panel() + [(0, 0, -116, 0, 2, 0),                          # title
                    (0, -100, -112, 0, 2, 1), (0, -100, -88, 0, 2, 1),  # box top: no title / title
                    (0, 100, 112, 0, 2, 2),                         # box bottom right: items / text
                    (G_DOWN, 0, 114, 0, 2, 3), (G_UP, 0, -95, 0, 2, 4),
                    (7, -50, 110, 0, 2, 15), (7, -50, -100, 0, 2, 15)],  # touch: down, up
    141: panel() + [(0, 0, -116, 0, 2, 6), (0, 0, -40, 0, 2, 6)],    # mission title, name
    142: panel(),
    144: [(G_OK, 2, -22, 0, 2, 0), (G_BACK, 194, -22, 0, 2, 1),      # soft keys at the bottom
          (8, 0, -30, 0, 2, 15), (8, 180, -30, 0, 2, 15)]}          # their touch areas

def d0():
    b = [[0] * n for n in [NS] * 6] + [[] for _ in range(20)]          # 26 byte rows
    s = [[0] * NG, [-1] * NG, [], [], [], [0] * NA, [0] * NA, [0]] + [[] for _ in range(6)] \
        + [[0] * NFIG, [-1] * NFIG, [], []]                             # 18 short rows
    for i, spr in SPRITES.items():
        for r in range(5): b[r][i] = spr[r]
    b[6], b[7], b[8], b[9] = [], [0], [0], [1]   # animation frame 0 = empty group 0, for every id
    for g, parts in sorted(GROUPS.items()):
        s[0][g], s[1][g] = len(s[2]), len(s[2]) + len(parts) - 1
        for spr, x, y in parts: s[2].append(spr); s[3].append(x); s[4].append(y); b[6].append(0)
    for f, parts in sorted(FIGURES.items()):
        s[14][f], s[15][f] = len(s[16]), len(s[16]) + len(parts) - 1
        for spr, x, y, kind, tag, typ in parts:
            s[16].append(spr); s[17].append(x); b[20].append(y); b[23].append(kind)
            b[24].append(tag); b[25].append(typ)
    out = b''.join(struct.pack('>h', len(r)) + sbytes(r) for r in b)
    return out + b''.join(struct.pack('>h%dh' % len(r), len(r), *r) for r in s)

def ml():                                     # one tileset entry, empty (missions: issue 7)
    return struct.pack('>bh', 1, 0) + struct.pack('>30h', *[0] * 30)

# ---------------------------------------------------------------- menu tables (/a, /d)
NST = 114                                     # menu states 0..112 (+1 for the slice end in table 81)
# state -> command codes (each code is also the row-0 text of its label, and indexes table 83)
COMMANDS = {0: [15, 16, 17, 18, 19, 20],      # Play, Options, Help, About, (hidden slot), Exit
            1: [26, 16, 17, 27],              # pause: Resume, Options, Help, Main menu
            4: [23, 24], 9: [28], 10: [25], 11: [30, 32], 13: [21, 22], 14: [35, 36, 37],
            16: [28], 27: [29]}
# code -> screen (>= 0) or command class (< 0), table 83
TARGET = {15: 4, 16: 11, 17: 14, 18: 19, 20: 13, 21: -5, 22: 0, 23: -2, 24: 10, 25: 9, 26: -7,
          27: 0, 28: -6, 29: 0, 30: -8, 32: -9, 35: 21, 36: 21, 37: 21}
TITLE = {0: 5, 4: 6, 10: 7, 11: 8, 13: 9, 14: 10, 19: 11, 21: 10, 27: 12, 103: 0}   # table 82
PAGE = {19: 0}                                # table 84: text 1_(v+12) for states >= 19
BACK = {0: -21, 4: 0, 9: 10, 10: 0, 11: 0, 13: 0, 14: 0, 16: 10, 19: 0, 21: 14, 27: 0}  # table 85
TEXT_PAGES = [19, 21, 27, 101, 107]           # table 89: up/down scroll text (101/107: dialogs)
SHOW_OK = [0, 1, 4, 9, 10, 11, 13, 14, 16, 27]          # table 90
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
         89: bits(TEXT_PAGES), 90: bits(SHOW_OK), 91: bits(SHOW_BACK), 126: [3] * 16}
    out = b''
    for i in range(139):
        r = t.get(i, [])
        out += struct.pack('<H', len(r)) + sbytes(r)
    return out + struct.pack('<H', 0) * 9    # 9 empty short groups (battle tables, issue 7)

def d():                                      # 4 skipped bytes, then tables 139..141 (33, 32, 95)
    return bytes(4 + 33 + 32 + 95)

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for name, fn in [('sn8p', sn8p), ('i0', i0), ('d0', d0), ('ml', ml), ('a', a), ('d', d)]:
        write(name, fn())
        print(name, os.path.getsize(os.path.join(OUT, name)))
