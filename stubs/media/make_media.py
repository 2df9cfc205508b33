#!/usr/bin/env python3
"""Makes the video platform stand-in's placeholder clip in this folder: a blank 10 s clip (black, a quiet tone) as Widevine/CENC-protected
DASH (fragmented MP4 with sidx, two video and two audio qualities, one .mpd), WebVTT captions, a poster, a trick-play
clip and an AES-128 HLS variant. Keys and key ids go to keys.json, which platform_api.py reads.
Needs ffmpeg and python3-cryptography (ffmpeg 5.1 writes no per-fragment CENC data, so this script encrypts)."""
import base64, json, os, shutil, struct, subprocess, tempfile
from cryptography.hazmat.primitives.ciphers import Cipher, algorithms, modes

HERE = os.path.dirname(os.path.abspath(__file__))
DURATION = 10
WIDEVINE = bytes.fromhex("edef8ba979d64acea3c827dcd51d21ed")
KEYS = {"video": ("5a1f0c3e9b7d4e21a8c6f0e3d2b1a901", "3c8e1f6a2b9d4c7e8f0a1b2c3d4e5f60"),
        "audio": ("5a1f0c3e9b7d4e21a8c6f0e3d2b1a902", "9e8d7c6b5a4f3e2d1c0b0a9f8e7d6c5b")}
HLS_KEY = "0f1e2d3c4b5a69788796a5b4c3d2e1f0"
VIDEO = [("0", 160, 90, 60), ("1", 320, 180, 120)]   # representation id, width, height, kbit/s
AUDIO = [("2", 32), ("3", 64)]
CONTAINERS = {b"moov", b"trak", b"mdia", b"minf", b"stbl", b"moof", b"traf", b"mvex"}


def ffmpeg(*args):
    subprocess.run(["ffmpeg", "-hide_banner", "-loglevel", "error", "-y", *args, "-fflags", "+bitexact",
                    "-map_metadata", "-1"], check=True)


def box(typ, payload):
    return struct.pack(">I4s", 8 + len(payload), typ) + payload


def parse(data):
    """[(type, payload)] of the boxes in data; containers hold a parsed list."""
    out, off = [], 0
    while off < len(data):
        size, typ = struct.unpack(">I4s", data[off:off + 8])
        payload = data[off + 8:off + size]
        out.append([typ, parse(payload) if typ in CONTAINERS else payload])
        off += size
    return out


def build(boxes):
    return b"".join(box(t, build(p) if isinstance(p, list) else p) for t, p in boxes)


def find(boxes, typ):
    return next(p for t, p in boxes if t == typ)


def pssh():
    data = b"".join(b"\x12\x10" + bytes.fromhex(kid) for kid, _ in KEYS.values()) + b"\x1a\x04tafa"
    return box(b"pssh", struct.pack(">I16sI", 0, WIDEVINE, len(data)) + data)


def protect_moov(moov, kind):
    """Turns the sample entry into encv/enca with a cenc sinf and adds the Widevine pssh."""
    stbl = find(find(find(find(moov, b"trak"), b"mdia"), b"minf"), b"stbl")
    for item in stbl:
        if item[0] == b"stsd":
            entry = item[1][8:]
            fmt = entry[4:8]
            tenc = box(b"tenc", struct.pack(">I", 0) + b"\x00\x00\x01\x08" + bytes.fromhex(KEYS[kind][0]))
            sinf = box(b"sinf", box(b"frma", fmt) + box(b"schm", struct.pack(">I4sI", 0, b"cenc", 0x10000))
                       + box(b"schi", tenc))
            new_entry = box(b"encv" if fmt == b"avc1" else b"enca", entry[8:] + sinf)
            item[1] = item[1][:8] + new_entry
    moov.append([b"pssh", pssh()[8:]])


def samples_of(traf, trex_size):
    tfhd, trun = find(traf, b"tfhd"), find(traf, b"trun")
    flags = struct.unpack(">I", tfhd[:4])[0] & 0xFFFFFF
    pos, default_size = 8, trex_size
    for bit in (0x1, 0x2, 0x8, 0x10):
        if flags & bit:
            if bit == 0x10:
                default_size = struct.unpack(">I", tfhd[pos:pos + 4])[0]
            pos += 8 if bit == 0x1 else 4
    tflags = struct.unpack(">I", trun[:4])[0] & 0xFFFFFF
    count = struct.unpack(">I", trun[4:8])[0]
    pos = 8 + (4 if tflags & 0x1 else 0) + (4 if tflags & 0x4 else 0)
    sizes = []
    for _ in range(count):
        size = default_size
        for bit in (0x100, 0x200, 0x400, 0x800):
            if tflags & bit:
                if bit == 0x200:
                    size = struct.unpack(">I", trun[pos:pos + 4])[0]
                pos += 4
        sizes.append(size)
    return sizes


def subsamples(sample):
    """CENC subsamples of an AVC sample (4-byte NAL lengths): slice data past 32 bytes is encrypted in 16-byte blocks."""
    out, clear, off = [], 0, 0
    while off < len(sample):
        n = struct.unpack(">I", sample[off:off + 4])[0]
        enc = ((n - 32) // 16) * 16 if sample[off + 4] & 0x1F in (1, 5) and n > 48 else 0
        clear += 4 + n - enc
        if enc:
            out.append((clear, enc))
            clear = 0
        off += 4 + n
    if clear:
        out.append((clear, 0))
    return out


def encrypt(path, kind, out_path):
    boxes = parse(open(path, "rb").read())
    boxes = [b for b in boxes if b[0] != b"mfra"]   # its offsets would no longer hold
    moov = find(boxes, b"moov")
    protect_moov(moov, kind)
    trex_size = struct.unpack(">I", find(find(moov, b"mvex"), b"trex")[16:20])[0]
    key = bytes.fromhex(KEYS[kind][1])
    fragment_sizes, sample_index = [], 0
    for i, (typ, payload) in enumerate(boxes):
        if typ != b"moof":
            continue
        traf = find(payload, b"traf")
        mdat = bytearray(boxes[i + 1][1])
        senc, aux_sizes, off = b"", [], 0
        for size in samples_of(traf, trex_size):
            iv = struct.pack(">Q", (0x7AF0 << 48) | (1 << 40 if kind == "audio" else 0) | sample_index)
            sample_index += 1
            sample = bytes(mdat[off:off + size])
            parts = subsamples(sample) if kind == "video" else [(0, size)]
            cipher, pos, out = Cipher(algorithms.AES(key), modes.CTR(iv + bytes(8))).encryptor(), 0, b""
            for clear, enc in parts:
                out += sample[pos:pos + clear] + cipher.update(sample[pos + clear:pos + clear + enc])
                pos += clear + enc
            mdat[off:off + size] = out
            off += size
            info = iv + (struct.pack(">H", len(parts)) + b"".join(struct.pack(">HI", c, e) for c, e in parts)
                         if kind == "video" else b"")
            senc += info
            aux_sizes.append(len(info))
        count = len(aux_sizes)
        senc_box = box(b"senc", struct.pack(">II", 2 if kind == "video" else 0, count) + senc)
        saiz = box(b"saiz", struct.pack(">IBI", 0, 0 if kind == "video" else 8, count)
                   + (bytes(aux_sizes) if kind == "video" else b""))
        saio_len = 8 + 12
        added = len(senc_box) + len(saiz) + saio_len
        old_moof = 8 + len(build(payload))
        # senc sits after saiz and saio at the end of the traf: its first IV is 16 bytes into it
        senc_offset = old_moof + len(saiz) + saio_len + 16
        traf += [[b"saiz", saiz[8:]], [b"saio", struct.pack(">III", 0, 1, senc_offset)], [b"senc", senc_box[8:]]]
        trun = find(traf, b"trun")
        data_offset = struct.unpack(">i", trun[8:12])[0] + added
        traf[[t for t, _ in traf].index(b"trun")][1] = trun[:8] + struct.pack(">i", data_offset) + trun[12:]
        boxes[i + 1][1] = bytes(mdat)
        fragment_sizes.append(old_moof + added + 8 + len(mdat))
    sidx = bytearray(find(boxes, b"sidx"))
    pos = 12 + (8 if sidx[0] == 0 else 16) + 4
    for n, size in enumerate(fragment_sizes):
        sidx[pos + 12 * n:pos + 12 * n + 4] = struct.pack(">I", size)
    boxes[[t for t, _ in boxes].index(b"sidx")][1] = bytes(sidx)
    data = build(boxes)
    open(out_path, "wb").write(data)
    init_end = len(build(boxes[:2])) - 1
    sidx_start = init_end + 1
    return "0-%d" % init_end, "%d-%d" % (sidx_start, sidx_start + 8 + len(sidx) - 1)


def mpd(ranges):
    pssh_b64 = base64.b64encode(pssh()).decode()

    def protection(kind):
        kid = KEYS[kind][0]
        kid = "-".join((kid[:8], kid[8:12], kid[12:16], kid[16:20], kid[20:]))
        return ('   <ContentProtection schemeIdUri="urn:mpeg:dash:mp4protection:2011" value="cenc" '
                'cenc:default_KID="%s"/>\n'
                '   <ContentProtection schemeIdUri="urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed" value="Widevine">'
                '<cenc:pssh>%s</cenc:pssh></ContentProtection>\n' % (kid, pssh_b64))

    def rep(rid, attrs, name):
        init, index = ranges[name]
        return ('   <Representation id="%s" %s>\n    <BaseURL>%s</BaseURL>\n'
                '    <SegmentBase indexRange="%s"><Initialization range="%s"/></SegmentBase>\n   </Representation>\n'
                % (rid, attrs, name, index, init))

    video = "".join(rep(rid, 'bandwidth="%d" codecs="avc1.42c00d" width="%d" height="%d" frameRate="25"'
                        % (kbps * 1000, w, h), "video_%d.mp4" % h) for rid, w, h, kbps in VIDEO)
    audio = "".join(rep(rid, 'bandwidth="%d" codecs="mp4a.40.2" audioSamplingRate="44100"' % (kbps * 1000),
                        "audio_%d.mp4" % kbps)
                    .replace("    <BaseURL>", '    <AudioChannelConfiguration schemeIdUri="urn:mpeg:dash:23003:3:'
                             'audio_channel_configuration:2011" value="2"/>\n    <BaseURL>') for rid, kbps in AUDIO)
    return ('<?xml version="1.0" encoding="UTF-8"?>\n'
            '<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" xmlns:cenc="urn:mpeg:cenc:2013" type="static" '
            'mediaPresentationDuration="PT%dS" minBufferTime="PT2S" profiles="urn:mpeg:dash:profile:isoff-on-demand:2011">\n'
            ' <Period id="0" duration="PT%dS">\n'
            '  <AdaptationSet id="0" contentType="video" mimeType="video/mp4" segmentAlignment="true" startWithSAP="1">\n'
            '%s%s  </AdaptationSet>\n'
            '  <AdaptationSet id="1" contentType="audio" mimeType="audio/mp4" lang="en" segmentAlignment="true" startWithSAP="1">\n'
            '%s%s  </AdaptationSet>\n </Period>\n</MPD>\n'
            % (DURATION, DURATION, protection("video"), video, protection("audio"), audio))


CAPTIONS = {"en": ["Welcome to Tafa", "Photosynthesis turns light into food", "Thank you for watching"],
            "sw": ["Karibu Tafa", "Usanisinuru hubadilisha mwanga kuwa chakula", "Asante kwa kutazama"]}


def main():
    tmp = tempfile.mkdtemp()
    black = ["-f", "lavfi", "-i", "color=c=black:s=%dx%d:r=25:d=" + str(DURATION)]
    tone = ["-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100", "-t", str(DURATION), "-ac", "2",
            "-af", "volume=0.05"]
    x264 = ["-c:v", "libx264", "-profile:v", "baseline", "-g", "50", "-keyint_min", "50", "-sc_threshold", "0",
            "-pix_fmt", "yuv420p", "-threads", "1"]
    ranges = {}
    for _, w, h, kbps in VIDEO:
        clear = os.path.join(tmp, "v%d.mp4" % h)
        ffmpeg(*[a % (w, h) if "%d" in a else a for a in black], *x264, "-b:v", "%dk" % kbps, "-an",
               "-movflags", "+frag_keyframe+empty_moov+default_base_moof+global_sidx", clear)
        ranges["video_%d.mp4" % h] = encrypt(clear, "video", os.path.join(HERE, "video_%d.mp4" % h))
    for _, kbps in AUDIO:
        clear = os.path.join(tmp, "a%d.mp4" % kbps)
        ffmpeg(*tone, "-c:a", "aac", "-b:a", "%dk" % kbps, "-vn", "-frag_duration", "2000000",
               "-movflags", "+empty_moov+default_base_moof+global_sidx", clear)
        ranges["audio_%d.mp4" % kbps] = encrypt(clear, "audio", os.path.join(HERE, "audio_%d.mp4" % kbps))
    open(os.path.join(HERE, "manifest.mpd"), "w").write(mpd(ranges))
    open(os.path.join(HERE, "empty.mpd"), "w").write(
        '<?xml version="1.0" encoding="UTF-8"?>\n<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" '
        'mediaPresentationDuration="PT%dS" minBufferTime="PT2S" profiles="urn:mpeg:dash:profile:isoff-on-demand:2011">\n'
        ' <Period id="0" duration="PT%dS"/>\n</MPD>\n' % (DURATION, DURATION))
    for lang, lines in CAPTIONS.items():
        cues = "".join("\n%d\n00:00:%02d.000 --> 00:00:%02d.000\n%s\n" % (i + 1, i * 3, i * 3 + 3, line)
                       for i, line in enumerate(lines))
        open(os.path.join(HERE, "captions_%s.vtt" % lang), "w").write("WEBVTT\n" + cues)
    ffmpeg("-f", "lavfi", "-i", "color=c=0x1565C0:s=160x90", "-vf", "drawbox=x=50:y=15:w=60:h=60:color=0xFFB300:t=fill",
           "-frames:v", "1", os.path.join(HERE, "poster.png"))
    ffmpeg("-f", "lavfi", "-i", "color=c=black:s=160x90:r=1:d=%d" % DURATION, *x264, "-b:v", "2k",
           "-movflags", "+faststart", os.path.join(HERE, "trickplay.mp4"))
    hls = os.path.join(HERE, "hls")
    os.makedirs(hls, exist_ok=True)
    open(os.path.join(tmp, "key.bin"), "wb").write(bytes.fromhex(HLS_KEY))
    open(os.path.join(tmp, "keyinfo"), "w").write("key\n%s\n" % os.path.join(tmp, "key.bin"))
    ffmpeg(*[a % (160, 90) if "%d" in a else a for a in black], *tone, *x264, "-b:v", "60k", "-c:a", "aac",
           "-b:a", "32k", "-f", "hls", "-hls_time", "2", "-hls_playlist_type", "vod", "-hls_key_info_file",
           os.path.join(tmp, "keyinfo"), "-hls_segment_filename", os.path.join(hls, "segment_%d.ts"),
           os.path.join(hls, "index.m3u8"))
    open(os.path.join(hls, "master.m3u8"), "w").write(
        '#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=100000,RESOLUTION=160x90,CODECS="avc1.42c00d,mp4a.40.2"\nindex.m3u8\n')
    json.dump({"keys": {kid: key for kid, key in KEYS.values()}, "hls": HLS_KEY, "duration": DURATION},
              open(os.path.join(HERE, "keys.json"), "w"), indent=1)
    shutil.rmtree(tmp)


if __name__ == "__main__":
    main()
