import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Build step: R.java keeps the arrays at type 0x01, but aapt v1 insists that type 0x01 is attr,
 * so public.xml parks the arrays on type 0x02. This swaps types 0x01 and 0x02 in the packaged
 * resources: the type string pool order, the typeSpec and type chunk ids, and every reference into
 * the two types in resources.arsc and in the compiled XML files.
 * Usage: java build/RenumberArrays.java target/resources.ap_
 */
public class RenumberArrays {

	/**
	 * Every entry is read and patched in memory first, because the same file is rewritten once the
	 * zip is closed. Entry order is kept.
	 */
	public static void main(String[] args) throws Exception {
		Path apk = Path.of(args[0]);
		List<ZipEntry> entries = new ArrayList<>();
		List<byte[]> datas = new ArrayList<>();
		try (ZipFile zip = new ZipFile(apk.toFile())) {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				byte[] data = zip.getInputStream(entry).readAllBytes();
				ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
				// Only resources.arsc is walked as a table. Every other .xml entry goes to fixXml,
				// which leaves it alone unless it starts with a binary XML chunk.
				if (entry.getName().equals("resources.arsc")) fixTable(b);
				else if (entry.getName().endsWith(".xml")) fixXml(b, 0, data.length);
				entries.add(entry);
				datas.add(data);
			}
		}
		// The new archive is built in memory because its target is the file that was just read.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zout = new ZipOutputStream(out)) {
			for (int i = 0; i < entries.size(); i++) {
				ZipEntry entry = new ZipEntry(entries.get(i).getName());
				byte[] data = datas.get(i);
				// ZipOutputStream needs size and CRC before a STORED entry is written, so stored
				// entries stay stored. Everything else is deflated again.
				if (entries.get(i).getMethod() == ZipEntry.STORED) {
					CRC32 crc = new CRC32();
					crc.update(data);
					entry.setMethod(ZipEntry.STORED);
					entry.setSize(data.length);
					entry.setCrc(crc.getValue());
				}
				zout.putNextEntry(entry);
				zout.write(data);
				zout.closeEntry();
			}
		}
		try (FileOutputStream f = new FileOutputStream(apk.toFile())) {
			out.writeTo(f);
		}
	}

	/**
	 * Only app ids (package 0x7f) change. For example 0x7f010003 becomes 0x7f020003 and 0x7f020003
	 * becomes 0x7f010003. Framework ids keep their value.
	 */
	static int swapType(int id) {
		if ((id >>> 24) != 0x7f) return id;
		int type = (id >>> 16) & 0xff;
		if (type == 1) return (id & 0xff00ffff) | 0x00020000;
		if (type == 2) return (id & 0xff00ffff) | 0x00010000;
		return id;
	}

	/** A Res_value at pos: size(2) res0(1) dataType(1) data(4); 1 = reference, 2 = attribute. */
	static void fixValue(ByteBuffer b, int pos) {
		int dataType = b.get(pos + 3) & 0xff;
		if (dataType == 1 || dataType == 2) b.putInt(pos + 4, swapType(b.getInt(pos + 4)));
	}

	static void fixTable(ByteBuffer b) {
		// Starts after the table header and visits every top-level chunk; only package chunks
		// (0x0200) are changed.
		int pos = b.getShort(2) & 0xffff;
		while (pos < b.limit()) {
			int type = b.getShort(pos) & 0xffff, size = b.getInt(pos + 4);
			if (type == 0x0200) fixPackage(b, pos);
			pos += size;
		}
	}

	static void fixPackage(ByteBuffer b, int pkg) {
		// 268 is the package header's typeStrings field, after the chunk header (8), id (4) and
		// the 256-byte name.
		int typeStrings = pkg + b.getInt(pkg + 268);
		// swap the first two offsets of the type string pool: names of types 1 and 2
		int offsets = typeStrings + (b.getShort(typeStrings + 2) & 0xffff);
		int first = b.getInt(offsets);
		b.putInt(offsets, b.getInt(offsets + 4));
		b.putInt(offsets + 4, first);
		int pos = pkg + (b.getShort(pkg + 2) & 0xffff);
		int end = pkg + b.getInt(pkg + 4);
		while (pos < end) {
			int type = b.getShort(pos) & 0xffff, headerSize = b.getShort(pos + 2) & 0xffff, size = b.getInt(pos + 4);
			if (type == 0x0201 || type == 0x0202) {
				int id = b.get(pos + 8) & 0xff;
				// 3 - id maps 1 to 2 and 2 to 1 in both type (0x0201) and typeSpec (0x0202)
				// chunks.
				if (id == 1 || id == 2) b.put(pos + 8, (byte) (3 - id));
			}
			if (type == 0x0201) fixTypeChunk(b, pos, headerSize);
			pos += size;
		}
	}

	static void fixTypeChunk(ByteBuffer b, int chunk, int headerSize) {
		// The entry offset table follows the chunk header. An offset of -1 (0xFFFFFFFF) marks an
		// entry this configuration lacks.
		int entryCount = b.getInt(chunk + 12), entriesStart = chunk + b.getInt(chunk + 16);
		for (int i = 0; i < entryCount; i++) {
			int offset = b.getInt(chunk + headerSize + 4 * i);
			if (offset == -1) continue;
			int entry = entriesStart + offset;
			int entrySize = b.getShort(entry) & 0xffff, flags = b.getShort(entry + 2) & 0xffff;
			// Flag 1 marks a bag. A plain entry's single Res_value sits right after its
			// entrySize-long header.
			if ((flags & 1) == 0) {
				fixValue(b, entry + entrySize);
				continue;
			}
			// a bag: parent, count, then name(4) + Res_value(8) per item
			b.putInt(entry + 8, swapType(b.getInt(entry + 8)));
			int count = b.getInt(entry + 12);
			for (int m = 0, map = entry + entrySize; m < count; m++, map += 12) {
				b.putInt(map, swapType(b.getInt(map)));
				fixValue(b, map + 4);
			}
		}
	}

	static void fixXml(ByteBuffer b, int start, int end) {
		// Anything shorter than a chunk header, or not an XML chunk (0x0003), is left unchanged.
		if (end - start < 8 || (b.getShort(start) & 0xffff) != 0x0003) return;
		int pos = start + (b.getShort(start + 2) & 0xffff);
		while (pos < end) {
			int type = b.getShort(pos) & 0xffff, headerSize = b.getShort(pos + 2) & 0xffff, size = b.getInt(pos + 4);
			if (type == 0x0180) {
				// The resource map is one attribute id per 4 bytes; each is renumbered like any
				// other id.
				for (int p = pos + headerSize; p < pos + size; p += 4) b.putInt(p, swapType(b.getInt(p)));
			} else if (type == 0x0102) {
				int ext = pos + headerSize;
				// Start-element extension: attributeStart, attributeSize and attributeCount sit at
				// +8, +10 and +12. Each attribute's Res_value comes after ns, name and rawValue,
				// at +12.
				int attrStart = b.getShort(ext + 8) & 0xffff, attrSize = b.getShort(ext + 10) & 0xffff;
				int attrCount = b.getShort(ext + 12) & 0xffff;
				for (int a = 0; a < attrCount; a++) fixValue(b, ext + attrStart + a * attrSize + 12);
			}
			pos += size;
		}
	}
}
