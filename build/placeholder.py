#!/usr/bin/env python3
"""Writes plain placeholder art: one solid shape per name, its colour taken from the name (so that
two states of a control differ), on a transparent background. Usage: placeholder.py out_dir name..."""
import hashlib, struct, sys, zlib, colorsys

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

out = sys.argv[1]
for name in sys.argv[2:]:
    h = hashlib.md5(name.encode()).digest()
    r, g, b = colorsys.hsv_to_rgb(h[0] / 255.0, 0.75, 0.55 + h[1] / 255.0 * 0.35)
    png(f"{out}/{name}.png", 48, (int(r * 255), int(g * 255), int(b * 255)), "circle" if h[2] % 2 else "square")
