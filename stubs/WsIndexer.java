/*
 * Stand-in for the separate indexing tool that writes Search's word database (.ws); that tool is
 * not part of this code and can't be had. Written from Engine11.run(), the format's only
 * specification here: it reads a few HTML files and writes their database.
 *
 * Run: java stubs/WsIndexer.java OUT.ws FILE.html...
 * Each file's url is its path relative to the folder of OUT.ws. Its title is the <title> text,
 * and its words count in four sections: 1 title, 2 headings, 4 list items, 8 the rest of the body.
 */

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class WsIndexer {

    static final long MAGIC = 7819821248086837909L;

    static final String[] SECTIONS = {
        "<title[^>]*>(.*?)</title>", "<h[1-6][^>]*>(.*?)</h[1-6]>", "<li[^>]*>(.*?)(?=<li|</ul|</ol|$)"
    };

    public static void main(String[] args) throws IOException {
        File out = new File(args[0]).getAbsoluteFile();
        List<String> titles = new ArrayList<>(), suffixes = new ArrayList<>(), tails = new ArrayList<>();
        List<int[]> urls = new ArrayList<>();
        // word -> entry -> {section flags, occurrences}
        TreeMap<String, TreeMap<Integer, int[]>> words = new TreeMap<>();
        int[] sectionCounts = new int[4];

        for (int entry = 0; entry < args.length - 1; entry++) {
            File file = new File(args[entry + 1]).getAbsoluteFile();
            String html = new String(Files.readAllBytes(file.toPath()), "UTF-8").replaceAll("\\s+", " ");
            String url = out.getParentFile().toPath().relativize(file.toPath()).toString().replace('\\', '/');
            int slash = url.lastIndexOf('/') + 1;
            urls.add(new int[] { index(tails, url.substring(slash)), slash == 0 ? 0 : index(suffixes, url.substring(0, slash)) + 1 });

            String title = file.getName();
            String body = html.replaceAll("(?is).*?<body[^>]*>", "").replaceAll("(?is)</body>.*", "");
            for (int s = 0; s < 4; s++) {
                StringBuilder text = new StringBuilder();
                if (s < 3) {
                    Matcher m = Pattern.compile("(?is)" + SECTIONS[s]).matcher(s == 0 ? html : body);
                    while (m.find()) {
                        text.append(' ').append(m.group(1));
                    }
                    if (s == 0 && text.length() > 0) {
                        title = strip(text.toString());
                    }
                    if (s > 0) {
                        body = body.replaceAll("(?is)" + SECTIONS[s], " ");
                    }
                } else {
                    text.append(body);
                }
                boolean any = false;
                for (String word : strip(text.toString()).toLowerCase().split("[^\\p{L}\\p{N}]+")) {
                    if (word.isEmpty()) continue;
                    int[] hit = words.computeIfAbsent(word, w -> new TreeMap<>()).computeIfAbsent(entry, e -> new int[2]);
                    hit[0] |= 1 << s;
                    hit[1]++;
                    any = true;
                }
                if (any) sectionCounts[s]++;
            }
            titles.add(title);
        }

        DataOutputStream w = new DataOutputStream(new DeflaterOutputStream(new FileOutputStream(out), new Deflater(9, true)));
        w.writeLong(MAGIC);
        w.writeShort(titles.size());
        w.writeShort(words.size());
        for (String title : titles) w.writeUTF(title);
        w.writeShort(suffixes.size());
        for (String suffix : suffixes) w.writeUTF(suffix);
        w.writeShort(tails.size());
        for (String tail : tails) w.writeUTF(tail);
        // Each url is its tail index above shiftBits bits that hold the suffix index plus one.
        int shiftBits = bits(suffixes.size() + 1), width = bits(tails.size()) + shiftBits;
        for (int[] u : urls) {
            int code = (u[0] << shiftBits) | u[1];
            if (width <= 8) w.writeByte(code);
            else if (width <= 16) w.writeChar(code);
            else w.writeInt(code);
        }
        for (String word : words.keySet()) w.writeUTF(word);
        for (int count : sectionCounts) w.writeShort(count);
        // Each word's nibble is the union of its sections, sixteen to a long, lowest first.
        long l = 0;
        int i = 0;
        for (Map<Integer, int[]> postings : words.values()) {
            int nibble = 0;
            for (int[] hit : postings.values()) nibble |= hit[0];
            l |= (long) nibble << (4 * (i % 16));
            if (++i % 16 == 0) { w.writeLong(l); l = 0; }
        }
        if (i % 16 != 0) w.writeLong(l);
        // Postings: the entry number above the four section bits, most occurrences first, in bytes
        // when that fits in eight bits, else in chars.
        boolean bytes = bits(titles.size()) + 4 <= 8;
        for (Map<Integer, int[]> postings : words.values()) {
            List<Map.Entry<Integer, int[]>> list = new ArrayList<>(postings.entrySet());
            list.sort((a, b) -> b.getValue()[1] - a.getValue()[1]);
            if (bytes) w.writeByte(list.size()); else w.writeChar(list.size());
            for (Map.Entry<Integer, int[]> p : list) {
                int posting = (p.getKey() << 4) | p.getValue()[0];
                if (bytes) w.writeByte(posting); else w.writeChar(posting);
            }
        }
        w.close();
    }

    static int index(List<String> list, String s) {
        if (!list.contains(s)) list.add(s);
        return list.indexOf(s);
    }

    static int bits(int n) {
        int b = 0;
        for (; n > 0; n >>>= 1) b++;
        return b;
    }

    static String strip(String html) {
        return html.replaceAll("<[^>]*>", " ").replaceAll("&[#\\w]+;", " ").trim();
    }
}
