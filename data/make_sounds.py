#!/usr/bin/env python3
"""Writes the game's placeholder music, 002_artofwar2/src/main/assets/s0/s0m: a Standard MIDI File.

Run from anywhere: python3 data/make_sounds.py.  Standard library only; same bytes on every run.
MusicPlayer asks AppCtrl.openAssetFd for "s0" + "o", "3", "m" and plays the first that opens.
"""
import os, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '002_artofwar2', 'src', 'main', 'assets', 's0')

NOTES = [60, 64, 67, 72]                      # C E G C, one beat each (96 ticks), piano, soft
events = b'\x00\xff\x51\x03\x07\xa1\x20'      # tempo: 500000 us a beat
events += b'\x00\xc0\x00'                     # program 0 on channel 0
for n in NOTES:
    events += bytes([0, 0x90, n, 64]) + b'\x60' + bytes([0x80, n, 0])
events += b'\x00\xff\x2f\x00'                 # end of track
midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(events)) + events

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, 's0m'), 'wb') as f:
        f.write(midi)
    print('s0m', len(midi))
