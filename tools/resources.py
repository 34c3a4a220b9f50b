"""Writes every resource file the game reads into src/main/resources/.

Run it from anywhere:  python3 tools/resources.py
It needs only the Python 3 standard library. The byte layouts are the ones the readers in
src/main/java/GameCanvas.java (and Actor.readLevelData for /d) expect. Art is a blank placeholder
(one flat colour), texts are short plain English, sounds are the smallest valid files.

Data tables come first (palettes, font, texts, screen scripts, level content); the small writer
functions that turn them into bytes follow.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), os.pardir, "src", "main", "resources")

# --------------------------------------------------------------------------------------------
# Palettes "/e". Index 0 is always transparent (the tRNS chunk), index 1 is the flat colour.
# 6/7/8 are the tile palettes (difficulty 1/0/2), 9 recolours the font on text screens and
# 11 is the font's own palette.
# --------------------------------------------------------------------------------------------
KEY = (255, 0, 255)  # colour of the transparent index
PALETTES = [
    [KEY, (255, 255, 255)],  # 0
    [KEY, (255, 255, 255)],  # 1
    [KEY, (255, 255, 255)],  # 2
    [KEY, (255, 255, 255)],  # 3
    [KEY, (255, 255, 255)],  # 4
    [KEY, (255, 255, 255)],  # 5
    [KEY, (150, 110, 70)],   # 6 tiles, difficulty 1
    [KEY, (90, 140, 70)],    # 7 tiles, difficulty 0
    [KEY, (110, 110, 120)],  # 8 tiles, difficulty 2
    [KEY, (20, 30, 80)],     # 9 font on text screens
    [KEY, (255, 255, 255)],  # 10
    [KEY, (0, 0, 0)],        # 11 font
]
# Palette swaps "/f": set 0 holds one table with one triple, so any swap 0x0000 is a no-op.
SWAP_SETS = [[[KEY]]]

# --------------------------------------------------------------------------------------------
# Font: metrics "/g" and sheet "/99" record 0. Every glyph is a flat block of the sheet;
# (width, height, baseline offset) per kind of character.
# --------------------------------------------------------------------------------------------
LINE_ASCENT = 9
SPACE_WIDTH = 3
FONT_SHEET = (128, 48)   # w*h must stay <= 6263
FONT_CELL = 8            # glyph cells sit on an 8x8 grid of the sheet
GLYPH_UPPER = (5, 7, 7)  # also digits
GLYPH_LOWER = (4, 5, 5)
GLYPH_PUNCT = {".": (1, 1, 1), ",": (1, 2, 1), ";": (1, 6, 5), ":": (1, 5, 5), "?": (3, 7, 7),
               "!": (1, 7, 7), "_": (5, 1, 0)}  # any other sign gets GLYPH_OTHER
GLYPH_OTHER = (3, 7, 7)
# Characters the code itself encodes: digits, space, A..Z in order, '_' (name editor), 'V' and
# the version "1.0.0" (about screen), ':' (high-score rows), the six marks initFont measures.
FONT_BASE = "0123456789 ABCDEFGHIJKLMNOPQRSTUVWXYZ_.,;:?!"

# --------------------------------------------------------------------------------------------
# Texts "/70".."/74": every line in section 0 (ids 0..132), sections 1..6 empty.
# Line {LANGUAGE_LINE} differs per file and names the language slot.
# --------------------------------------------------------------------------------------------
LANGUAGE_LINE = 120
LANGUAGE_TEXT = "Choose a language. This is language {n}."
LINES = {
    0: "Main menu",
    1: "Loading",
    2: "Story",
    3: "Quick play",
    4: "High scores",
    5: "Options",
    # screen 5 (after a story stage): 6 always, then 7, 8 or 9
    6: "A new stage is open in quick play.",
    7: "A new difficulty is open in quick play.",
    8: "The last difficulty is open in quick play.",
    9: "A new target is open in target attack.",
    10: "Help",
    11: "About",
    12: "Exit",
    # 13 + stage: stage names (stage picker, objective, story intro)
    13: "Stage 1: Training",
    14: "Stage 2: Targets",
    15: "Stage 3: New skill",
    16: "Stage 4: The key",
    17: "Stage 5: Hold out",
    18: "Stage 6: Push on",
    19: "Stage 7: Hands off",
    20: "Stage 8: Last stand",
    21: "Stage 9: Final fight",
    22: "Next:",
    23: "New game",
    24: "Continue",
    25: "Start a new story? Your saved progress will be lost.",
    26: "Yes",
    27: "No",
    28: "You have finished the story. Well done!",
    29: "A small action game. Thanks for playing!",
    30: "Sound",
    31: "Language",
    32: "Paused",
    # 33..62: help list (iconIds): headings, then the keys of keyMapping/buttonMapping
    33: "Menus, select:",
    34: "Menus, back:",
    35: "Move left:",
    36: "Move right:",
    37: "Move up:",
    38: "Move down:",
    39: "Pause:",
    40: "Action 3:",
    41: "Action 2:",
    42: "Action 1:",
    43: "Fire:",
    44: "Right soft key",
    45: "Left soft key",
    46: "Up key",
    47: "Down key",
    48: "Key 4",
    49: "Key 6",
    50: "Key 1",
    51: "Key 2",
    52: "Key 3",
    53: "Left key",
    54: "Key 5",
    55: "Right key",
    56: "Key 7",
    57: "Key 8",
    58: "Key 9",
    59: "Resume",
    60: "Star key",
    61: "Objective",
    62: "Centre key",
    63: "Restart stage",
    64: "Quit to menu",
    65: "Choose a mode",
    66: "Count attack",
    67: "Score attack",
    # 68 + 2 * stage and 69 + 2 * stage: story before each stage
    68: "Your training begins today.",
    69: "Learn the keys, then break six crates.",
    70: "Well done. Now the real work starts.",
    71: "Break five crates.",
    72: "A new skill will help you.",
    73: "Break the crate. Try your special action on it.",
    74: "Something important is hidden here.",
    75: "Find the key and take it.",
    76: "They are coming in force.",
    77: "Hold out until the clock runs out.",
    78: "Now we push them back.",
    79: "Break every crate.",
    80: "That box is a trap.",
    81: "Break it from a distance. If you touch it, you lose.",
    82: "This is our last stand.",
    83: "Hold on until time is up.",
    84: "The final fight is here.",
    85: "Break the last crate and the story ends.",
    # 86 + step: tutorial (stage 1: 86..99, stage 2: 102, 103, stage 3: 104, 105)
    86: "Welcome to training.",
    87: "Read each message, then press a key.",
    88: "Watch your health. Lose all your lives and the stage is lost.",
    89: "Press 1 or 5 to fire.",
    90: "Press 3, 7 or 9 for your three actions.",
    91: "Press the star key or a soft key to pause.",
    92: "The pause menu has help on every key.",
    93: "Now let us try moving.",
    94: "Press 6 or right to move right.",
    95: "Good. Press 4 or left to move left.",
    96: "Good. Press 2 or up to move up.",
    97: "Good. Press 8 or down to move down.",
    98: "Well done!",
    99: "Now break the six crates.",
    100: "Careful, your health is low.",
    101: "Your health is very low!",
    102: "Beat every foe in this area.",
    103: "All foes are down. Go on!",
    104: "Press 9 to use your special action.",
    105: "Well done. Use it when you need it.",
    106: "Target attack",
    107: "Stage failed. Try again.",
    108: "Choose a stage",
    109: "Choose a difficulty",
    110: "Easy",
    111: "Normal",
    112: "Hard",
    113: "Choose a target",
    114: "Target A",
    115: "Target B",
    116: "Target C",
    117: "Play with sound?",
    118: "On",
    119: "Off",
    120: LANGUAGE_TEXT.format(n=1),
    121: "Language 1",
    122: "Language 2",
    123: "Language 3",
    124: "Language 4",
    125: "Language 5",
    126: "New high score! Enter your name.",
    127: "Exit the game?",
    128: "Restart this stage?",
    129: "Quit to the main menu?",
    130: "Your score",
    131: "Choose how many to collect",
    132: "Game over",
}
LANGUAGES = 5
DIALOG_SLOTS = 133

# --------------------------------------------------------------------------------------------
# Screen scripts "/i": screen id -> (back link, commands). Commands:
#   title(text)            tag 0: heading
#   menu((text, target, action), ...)   tag 1: left/right list; action >= 0 runs runMenuAction,
#                          else fire goes to screen `target`
#   page(text)             tag 2: text page (fire handled per screen by handleCommand)
#   NAME, SCORES, COUNT    tags 3, 4, 5: name editor, high-score list, digit 1..9 picker
# --------------------------------------------------------------------------------------------
BACK = -1  # link or target meaning "previous screen"
NONE = -1  # no action


def title(text):
    return (0, [text])


def menu(*entries):
    return (1, [v for entry in entries for v in entry])


def page(text):
    return (2, [text])


NAME, SCORES, COUNT = (3, []), (4, []), (5, [])

SCREENS = {
    0: (BACK, [title(0), menu((2, 2, NONE), (3, 11, NONE), (4, 1, NONE), (5, 8, NONE),
                              (10, 7, NONE), (11, 6, NONE), (12, 18, NONE))]),
    1: (BACK, [title(4), SCORES]),
    2: (BACK, [title(2), menu((23, BACK, 28), (24, BACK, 1))]),   # entry 0 new, 1 continue
    3: (BACK, [title(25), menu((26, BACK, 2), (27, BACK, NONE))]),
    4: (BACK, [page(28)]),                                         # story finished
    5: (BACK, [page(6)]),                                          # stage unlocked
    6: (BACK, [page(29)]),                                         # about
    7: (BACK, [title(10), page(33)]),                              # help (draws iconIds)
    8: (BACK, [title(5), menu((30, 15, NONE), (31, 16, NONE))]),
    9: (BACK, [title(32), menu((59, BACK, 27), (61, 22, NONE), (63, 19, NONE), (10, 7, NONE),
                               (5, 8, NONE), (64, 20, NONE))]),    # entry 1 = story only
    10: (BACK, [title(0), menu((0, 0, NONE))]),                    # unused
    11: (BACK, [title(65), menu((66, BACK, 18), (67, BACK, 19), (106, BACK, 20))]),
    12: (BACK, [title(108), menu(*[(13 + i, BACK, 9 + i) for i in range(9)])]),
    13: (BACK, [title(109), menu((110, BACK, 6), (111, BACK, 7), (112, BACK, 8))]),
    14: (BACK, [title(113), menu((114, BACK, 3), (115, BACK, 4), (116, BACK, 5))]),
    15: (BACK, [title(117), menu((118, BACK, 29), (119, BACK, 30))]),
    16: (BACK, [title(120), menu(*[(121 + i, BACK, 31 + i) for i in range(LANGUAGES)])]),
    17: (BACK, [title(126), NAME]),
    18: (BACK, [title(127), menu((26, BACK, 21), (27, BACK, 22))]),
    19: (BACK, [title(128), menu((26, BACK, 23), (27, BACK, 24))]),
    20: (BACK, [title(129), menu((26, BACK, 25), (27, BACK, 26))]),
    21: (BACK, [page(68)]),                                        # story intro
    22: (BACK, [page(13)]),                                        # objective
    23: (BACK, [title(130), page(130)]),                           # stage score
    24: (BACK, [title(131), COUNT]),
    25: (BACK, [title(132), menu((63, BACK, 0), (0, 0, NONE))]),   # after a game
}

# --------------------------------------------------------------------------------------------
# Level content. Per stage load Actor counts typeCounts[t] (objects of template t the player
# broke; also typeCounts[0] += 1 when the player is out of lives, the loss in every mode) and
# pickupCounts[t] (pickups of template t the player took). The goals read them: story levels in
# isStageGoalMet (won) and isStageLost (lost), quick modes in isModeGoalMet and isPlayerOut.
# Every stage also gets GameCanvas's own Enemy at its right end (3 hits, hurts on contact).
# --------------------------------------------------------------------------------------------
# "/d" group 0: hero templates. Each row is a leading block [model] then these 30 fields
# (createCharacter order); a 4-value path follows when has_path is 1.
HERO_FIELDS = ["controllable", "enabled", "kind", "hostile", "speed", "direction", "step",
               "weight", "health", "damage", "sprite", "lives", "collidable", "gravity",
               "not_blocking", "moving", "ai", "can_jump", "show_lives", "weapon", "respawns",
               "timer_s", "timer_target", "group", "state", "invulnerable", "flying", "link",
               "drops_item", "has_path"]
HERO_DEFAULT = dict(model=0, controllable=0, enabled=1, kind=2, hostile=0, speed=64, direction=0,
                    step=0, weight=1, health=3, damage=1, sprite=0, lives=1, collidable=1,
                    gravity=1, not_blocking=0, moving=0, ai=0, can_jump=0, show_lives=0, weapon=0,
                    respawns=0, timer_s=0, timer_target=0, group=0, state=0, invulnerable=0,
                    flying=0, link=-1, drops_item=0, has_path=0, path=())
HEROES = [
    # 0 guard of the timed levels: patrols 96 px legs (chases once AI is on), cannot be beaten,
    # so the loss stays in reach; it neither blocks the player nor is stopped by objects.
    dict(hostile=1, speed=48, step=96, collidable=0, not_blocking=1, moving=1, ai=1,
         invulnerable=1),
    # 1 the player in every mode (GameCanvas creates it; story maps add no player of their own).
    dict(controllable=1, kind=1, speed=96, health=3, lives=3, can_jump=1),
]
# "/d" group 1: object templates, leading block [model] then these 17 fields (createObject
# order); a 5-value movement block (duration, a, b, c, d) follows when has_movement is 1.
OBJECT_FIELDS = ["enabled", "kind", "direction", "health", "damage", "sprite", "active",
                 "offset_x", "offset_y", "speed_pct", "lives", "collidable", "gravity",
                 "move_mode", "not_breakable", "pushable", "has_movement"]
OBJECT_DEFAULT = dict(model=0, enabled=1, kind=2, direction=0, health=1, damage=0, sprite=0,
                      active=1, offset_x=0, offset_y=0, speed_pct=100, lives=1, collidable=1,
                      gravity=1, move_mode=0, not_breakable=0, pushable=0, has_movement=0,
                      movement=())
CRATE = {}                                         # solid, on the floor, one hit breaks it
OBJECTS = [
    dict(not_breakable=1),                         # 0 unused (its count is the loss)
    CRATE,                                         # 1 quick modes; level 8 breaks one
    CRATE,                                         # 2 quick modes; level 5 breaks one
    CRATE,                                         # 3 quick modes; level 2 breaks one
    CRATE,                                         # 4 quick modes (count attack)
    dict(not_breakable=1),                         # 5 unused
    CRATE,                                         # 6 levels 1 and 5 break 5 and 13
    dict(collidable=0, gravity=0, not_breakable=1),  # 7 key: level 3 takes it
    dict(collidable=0, gravity=0),                 # 8 trap: level 6 breaks it, taking it loses
    CRATE,                                         # 9 level 0 breaks six
]


# Map entities, all on the floor row. ("hero", template, col, row_from_bottom, speed, damage,
# timer_s, timer_target, group, state, link) and ("object", template, col, row_from_bottom,
# direction, offset_x, offset_y, speed_pct, wait).
def guard(col):
    return [("hero", 0, col, 1, 48, 1, 0, 0, 0, 0, -1)]


def things(template, *cols):
    return [("object", template, col, 1, 0, 0, 0, 100, 0) for col in cols]


# One floor-bounded room per story level: width in tiles, background colour, time limit in
# seconds and what the goal needs. Won: 0 break six 9s, 1 five 6s, 2 a 3, 3 take the 7, 4 and 7
# last until the clock runs out, 5 a 2 and thirteen 6s, 6 break the 8, 8 a 1. Lost: out of
# lives (the Enemy, and the guard on 4 and 7), or on 6 by taking the 8.
ROWS = 7
LEVELS = [
    dict(cols=12, sky=(150, 190, 230), time=0, entities=things(9, 3, 4, 5, 6, 7, 8)),
    dict(cols=12, sky=(150, 190, 230), time=0, entities=things(6, 3, 4, 5, 6, 7)),
    dict(cols=10, sky=(160, 180, 220), time=0, entities=things(3, 5)),
    dict(cols=10, sky=(160, 180, 220), time=0, entities=things(7, 6)),
    dict(cols=12, sky=(200, 170, 140), time=30, entities=guard(6)),
    dict(cols=17, sky=(200, 170, 140), time=0, entities=things(2, 2) + things(6, *range(3, 16))),
    dict(cols=10, sky=(120, 130, 160), time=0, entities=things(8, 6)),
    dict(cols=12, sky=(120, 130, 160), time=30, entities=guard(6)),
    dict(cols=10, sky=(90, 90, 120), time=0, entities=things(1, 6)),
]
# Cell sheets: (base tile or 255, [(tile, dx, dy), ...]). "/6<stage>" holds EMPTY and FLOOR,
# "/69" (always loaded second) one empty cell numbered after them.
LEVEL_CELLS = [(255, []), (0, [])]
EMPTY, FLOOR = 0, 1
SHARED_CELLS = [(255, [])]
TILE_SHAPES = 100          # "/h": every shape shows record 0 of "/0", no transform, no swap
TILE_SIZE = 32

# --------------------------------------------------------------------------------------------
# Plain PNGs (width, height, colour) and sounds.
# --------------------------------------------------------------------------------------------
PNGS = {
    "v": (96, 48, (200, 200, 200)),   # intro logos
    "w": (96, 48, (200, 200, 200)),
    "u": (96, 48, (200, 200, 200)),
    "r": (9, 5, (240, 240, 240)),     # loading bar tile
    "n": (128, 144, (170, 190, 210)), # text-screen background atlas
    "o": (144, 96, (120, 150, 190)),  # selection-screen panel
    "m": (176, 220, (150, 170, 190)), # selection-screen atlas
}
MIDIS = {"a": 60, "k": 64, "j": 67}       # one note each
AMRS = ["b", "o", "c", "n"]
AMR_FRAMES = 25                           # 20 ms each, mode 4.75 kbit/s


# ============================================================================================
# Writers
# ============================================================================================
def s16(*values):
    return struct.pack(">%dh" % len(values), *values)


def u8(*values):
    return bytes(values)


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def palettes():
    out = u8(len(PALETTES))
    for colours in PALETTES:
        rgb = b"".join(u8(*c) for c in colours)
        body = rgb + struct.pack(">I", zlib.crc32(b"PLTE" + rgb))
        out += s16(len(body)) + body
    return out


def swaps():
    out = u8(len(SWAP_SETS))
    for tables in SWAP_SETS:
        out += u8(len(tables), 3 * len(tables[0]))
        for table in tables:
            out += b"".join(u8(*c) for c in table)
    return out


def image_record(w, h, palette, pixels):
    """One record: w, h, own palette, 0, the indices, then the Adler-32 and IDAT CRC that
    buildImage copies after the rows it wraps in a stored deflate block."""
    raw = b"".join(b"\x00" + pixels[y * w:(y + 1) * w] for y in range(h))
    adler = zlib.adler32(raw)
    n = len(raw)
    idat = b"\x78\xda\x01" + struct.pack("<HH", n, n ^ 0xFFFF) + raw + struct.pack(">I", adler)
    record = u8(w, h, palette, 0) + pixels + struct.pack(">II", adler, zlib.crc32(b"IDAT" + idat))
    return s16(len(record)) + record


def record_file(records):
    """Leading byte, offset table, then the records back to back in index order."""
    offset = 1 + 2 * len(records)
    table = b""
    for r in records:
        table += s16(offset)
        offset += len(r)
    assert offset < 32768
    return u8(0) + table + b"".join(records)


def font_chars():
    chars = list(FONT_BASE)
    for text in LINES.values():
        for c in text + LANGUAGE_TEXT:
            if c not in chars and c not in "{}":
                chars.append(c)
    upper = [c for c in chars if c.isupper()]
    assert upper == sorted(upper) and all(c.isdigit() for c in chars[:10])
    return chars


def glyph_size(c):
    if c.isupper() or c.isdigit() or c == " ":
        return GLYPH_UPPER
    if c.islower():
        return GLYPH_LOWER
    return GLYPH_PUNCT.get(c, GLYPH_OTHER)


def font_metrics(chars):
    out = u8(0) + struct.pack(">bb", LINE_ASCENT, SPACE_WIDTH) + s16(len(chars) - 1)
    per_row = FONT_SHEET[0] // FONT_CELL
    for i, c in enumerate(chars):
        w, h, base = glyph_size(c)
        x, y = (i % per_row) * FONT_CELL, (i // per_row) * FONT_CELL
        assert x + w <= FONT_SHEET[0] and y + h <= FONT_SHEET[1]
        out += struct.pack(">HbbBBb", ord(c), w, h, x, y, base)
    return out


def texts(language):
    lines = dict(LINES)
    lines[LANGUAGE_LINE] = LANGUAGE_TEXT.format(n=language + 1)
    assert sorted(lines) == list(range(DIALOG_SLOTS))
    section = s16(0, len(lines))
    for i in range(DIALOG_SLOTS):
        data = lines[i].encode("ascii")
        section += struct.pack(">H", len(data)) + data
    empty_at = 14 + len(section)
    table = s16(12) + b"".join(s16(empty_at - 2 * k - 2) for k in range(1, 7))
    return table + section + s16(0, 0)


def scripts():
    out = s16(max(SCREENS) + 1)
    for screen in range(max(SCREENS) + 1):
        link, commands = SCREENS[screen]
        out += s16(link, len(commands))
        for tag, data in commands:
            out += s16(tag, len(data), *data)
    return out


def template_row(fields, default, row, tail_flag, tail_key):
    values = dict(default, **row)
    body = [values["model"]] + [values[f] for f in fields]
    if values[tail_flag] == 1:
        body += list(values[tail_key])
    return s16(1, len(body), *body)  # L = 1: the model id is the leading block


def level_data():
    groups = [[template_row(HERO_FIELDS, HERO_DEFAULT, r, "has_path", "path") for r in HEROES],
              [template_row(OBJECT_FIELDS, OBJECT_DEFAULT, r, "has_movement", "movement")
               for r in OBJECTS]]
    return s16(len(groups)) + b"".join(s16(len(rows)) + b"".join(rows) for rows in groups)


def cell_sheet(cells):
    out = u8(0, len(cells))
    for base, parts in cells:
        out += u8(base, 0, 0, len(parts))
        for part in parts:
            out += u8(*part)
    return out


def tile_shapes():
    return u8(0, TILE_SHAPES) + (u8(0, 0, 2, 255, 255) + s16(0)) * TILE_SHAPES


def level_map(level):
    cols, rows = level["cols"], ROWS
    out = u8(0) + struct.pack(">bb", cols, rows) + u8(*level["sky"])
    for _ in range(cols):
        out += u8(FLOOR, 0) + u8(EMPTY, 0) * (rows - 1)   # each column bottom row first
    out += u8(len(level["entities"]))
    for e in level["entities"]:
        kind = 0 if e[0] == "hero" else 1
        out += struct.pack(">Hbb", kind << 8 | e[1], e[2], e[3]) + s16(*e[4:])
    # goal column (-1: none, goals are counters), bounds left/right/top/bottom (tiles; the
    # bottom stops on the floor), floor type, background, style, linked level, time limit
    settings = [-1, 0, cols - 1, 0, rows - 2, 0, 0, 0, -1, level["time"]]
    return out + u8(len(settings)) + s16(*settings)


def png(w, h, colour):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = (b"\x00" + u8(*colour) * w) * h
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


def midi(note):
    track = u8(0, 0x90, note, 0x40, 0x60, 0x80, note, 0x40, 0, 0xFF, 0x2F, 0)
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


def amr():
    return b"#!AMR\n" + (u8(0x04) + bytes(12)) * AMR_FRAMES


def main():
    os.makedirs(OUT, exist_ok=True)
    write("e", palettes())
    write("f", swaps())
    chars = font_chars()
    write("g", font_metrics(chars))
    w, h = FONT_SHEET
    write("99", record_file([image_record(w, h, 11, b"\x01" * (w * h))]))
    write("l", u8(0))
    for language in range(LANGUAGES):
        write("7%d" % language, texts(language))
    write("i", scripts())
    write("d", level_data())
    write("h", tile_shapes())
    write("0", record_file([image_record(TILE_SIZE, TILE_SIZE, 7, b"\x01" * TILE_SIZE ** 2)]))
    for stage, level in enumerate(LEVELS):
        write("5%d" % stage, level_map(level))
        write("6%d" % stage, cell_sheet(LEVEL_CELLS))
    write("69", cell_sheet(SHARED_CELLS))
    for name, (pw, ph, colour) in PNGS.items():
        write(name + ".png", png(pw, ph, colour))
    for name, note in MIDIS.items():
        write(name + ".mid", midi(note))
    for name in AMRS:
        write(name + ".amr", amr())


if __name__ == "__main__":
    main()
