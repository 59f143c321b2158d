#!/usr/bin/env python3
"""Writes plain placeholder art: one solid shape per name, its colour taken from the name (so that
two states of a control differ), on a transparent background. Usage: placeholder.py out_dir name...
A name given as name[@size]=Word is a button's face: a darker square (size px, 48 unless given)
with the word on it in white, which needs Pillow (Debian: python3-pil) and Debian's DejaVu fonts."""
import hashlib, struct, sys, zlib, colorsys

FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf"

def png(path, size, rgb, shape):
    rows = []
    c = (size - 1) / 2.0
    for y in range(size):
        row = b"\x00"
        for x in range(size):
            inside = (x - c) ** 2 + (y - c) ** 2 <= (size / 2.0 - 1) ** 2 if shape == "circle" else 3 <= x < size - 3 and 3 <= y < size - 3
            row += bytes(rgb) + (b"\xff" if inside else b"\x00")
        rows.append(row)
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    data = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 6, 0, 0, 0))
    data += chunk(b"IDAT", zlib.compress(b"".join(rows), 9)) + chunk(b"IEND", b"")
    open(path, "wb").write(data)

def worded(path, size, rgb, word):
    from PIL import Image, ImageDraw, ImageFont
    img = Image.new("RGBA", (size, size), (0, 0, 0, 0))
    draw = ImageDraw.Draw(img)
    draw.rectangle([1, 1, size - 2, size - 2], fill=tuple(rgb) + (255,))
    for px in range(size // 4, 5, -1):  # the largest type that fits, a word a line where needed
        font = ImageFont.truetype(FONT, px)
        lines = [word] if draw.textlength(word, font=font) <= size - 6 else word.split(" ")
        if max(draw.textlength(l, font=font) for l in lines) <= size - 6 and len(lines) * px * 1.15 <= size - 4:
            break
    text = "\n".join(lines)
    draw.multiline_text((size / 2, size / 2), text, font=font, fill="white", anchor="mm", align="center", spacing=1)
    img.quantize(16).save(path, optimize=True)

out = sys.argv[1]
for arg in sys.argv[2:]:
    name, _, word = arg.partition("=")
    name, _, size = name.partition("@")
    h = hashlib.md5(name.encode()).digest()
    if word:  # dark enough for white text
        r, g, b = colorsys.hsv_to_rgb(h[0] / 255.0, 0.8, 0.38 + h[1] / 255.0 * 0.12)
        worded(f"{out}/{name}.png", int(size or 48), (int(r * 255), int(g * 255), int(b * 255)), word)
        continue
    r, g, b = colorsys.hsv_to_rgb(h[0] / 255.0, 0.75, 0.55 + h[1] / 255.0 * 0.35)
    png(f"{out}/{name}.png", 48, (int(r * 255), int(g * 255), int(b * 255)), "circle" if h[2] % 2 else "square")
