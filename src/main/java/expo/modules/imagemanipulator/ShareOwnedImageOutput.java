/*
 * Checks that a file URI names the output image of a prepared share workspace, then writes that
 * image under a byte cap. resolve accepts only the path
 * shareRoot/image-workspaces/<uuid>/image.jpg, and only if the image does not exist yet. Its
 * workspace must hold a 36-byte marker naming a source directory under sources, with the marker
 * files that source needs. The workspace lock must also be held elsewhere. write calls resolve,
 * creates the file exclusively and streams into it through BoundedOutputStream, deleting the file
 * if the writer fails.
 */
package expo.modules.imagemanipulator;

import expo.modules.shareintent.ShareIntentReceiptStore;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/** Resolves and writes image output files inside prepared share workspaces. */
public final class ShareOwnedImageOutput {
    private ShareOwnedImageOutput() {}
    /**
     * 35 MiB, or 36,700,160 bytes, counted over every write made to one output stream.
     */
    public static final long MAX_BYTES = 35L * 1024L * 1024L;
    /**
     * Matches the 8-4-4-4-12 hex form, 36 characters in all, which is why the marker file must be
     * exactly 36 bytes long.
     */
    private static final Pattern UUID = Pattern.compile(
        "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    private static IOException invalid() {
        return new IOException("INVALID_IMAGE_WORKSPACE");
    }
    /**
     * Rejects anything that is not an existing file, or whose canonical path differs from its
     * absolute path, as when it is reached through a symbolic link.
     */
    private static File regular(File file) throws IOException {
        if (!file.isFile() || !file.getCanonicalFile().equals(file.getAbsoluteFile())) throw invalid();
        return file;
    }

    public static File resolve(File shareRoot, String uri) throws IOException {
        URI parsed;
        try {
            parsed = new URI(uri);
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw invalid();
        }
        // Only a bare file URI with no host, query or fragment is accepted.
        if (!"file".equals(parsed.getScheme()) || parsed.getAuthority() != null
            || parsed.getQuery() != null || parsed.getFragment() != null) throw invalid();
        File requested;
        try {
            requested = new File(parsed);
        } catch (IllegalArgumentException e) {
            throw invalid();
        }
        File root = shareRoot.getCanonicalFile();
        File workspace = requested.getParentFile();
        if (workspace == null || !UUID.matcher(workspace.getName()).matches())
            throw invalid();
        File expected = new File(new File(new File(root, "image-workspaces"),
            workspace.getName()), "image.jpg");
        // Both checks are needed: a URI path such as .../image-workspaces/<id>/../<id>/image.jpg
        // canonicalises to the expected file but fails the raw path comparison. Because expected
        // is built from the canonical root, the URI must spell out that canonical root.
        if (!expected.equals(requested.getCanonicalFile()) || !expected.getPath().equals(parsed.getPath())) {
            throw invalid();
        }
        if (!workspace.isDirectory() || !workspace.getCanonicalFile().equals(workspace.getAbsoluteFile())
            || requested.exists()) {
            throw invalid();
        }
        File prepared = regular(new File(workspace, ".prepared-image-v2"));
        // The length is checked before reading, and the later read of -1 confirms that the file
        // did not grow past 36 bytes in between.
        if (prepared.length() != 36L) throw invalid();
        String sourceId;
        try (RandomAccessFile marker = new RandomAccessFile(prepared, "r")) {
            byte[] bytes = new byte[36];
            marker.readFully(bytes);
            if (marker.read() != -1) throw invalid();
            sourceId = new String(bytes, StandardCharsets.UTF_8);
        }
        // The marker content must itself be a UUID, so sources/<id> cannot point outside the
        // sources directory.
        if (!UUID.matcher(sourceId).matches()) throw invalid();
        File source = new File(new File(root, "sources"), sourceId);
        if (!source.isDirectory() || !source.getCanonicalFile().equals(source.getAbsoluteFile()))
            throw invalid();
        regular(new File(source, ".chat"));
        regular(new File(source, ".image-workspace"));
        File createdInbox = new File(new File(root, "inbox"), sourceId + ".json");
        File owned = new File(source, ".host-owned");
        // A source with an inbox JSON entry needs that entry to be a regular file; one without it
        // needs a .host-owned marker instead.
        if (createdInbox.exists()) regular(createdInbox); else regular(owned);
        File lockFile = regular(new File(workspace, ".lock"));
        // The workspace lock must be held by someone else; acquiring it ourselves means it is stale.
        // A lease of this process's store counts as held, and its lock file is not opened again:
        // closing a second handle on it would drop the lease's lock.
        if (ShareIntentReceiptStore.leased(workspace)) return expected;
        try (RandomAccessFile lock = new RandomAccessFile(lockFile, "rw")) {
            FileLock held = null;
            // tryLock returns null when another process holds the lock. An overlapping exception
            // means a channel in this JVM holds it. Both cases leave held null and count as held.
            try {
                held = lock.getChannel().tryLock();
            } catch (OverlappingFileLockException ignored) {}
            if (held != null) {
                // The lock we just took is released at once, so that this check leaves the
                // workspace unlocked.
                held.release();
                throw invalid();
            }
        }
        return expected;
    }

    public interface Writer { void write(OutputStream output) throws IOException; }

    /** Writes the output through a size-capped stream and removes it on failure. */
    public static File write(File shareRoot, String uri, Writer writer) throws IOException {
        File output = resolve(shareRoot, uri);
        // createNewFile is atomic, so a file created since resolve checked that the path was free
        // makes this fail instead of being overwritten.
        if (!output.createNewFile()) throw invalid();
        try (OutputStream out = new BoundedOutputStream(new FileOutputStream(output))) {
            writer.write(out);
            return output;
        } catch (IOException | RuntimeException | Error e) {
            if (output.isFile() && output.getCanonicalFile().equals(output.getAbsoluteFile()))
                output.delete();
            throw e;
        }
    }

    private static final class BoundedOutputStream extends FilterOutputStream {
        private long written;
        BoundedOutputStream(OutputStream output) { super(output); }
        private void reserve(int length) throws IOException {
            // Comparing against MAX_BYTES - written avoids overflow. For example, with written at
            // 36,700,000, a length of 200 exceeds the 160 bytes left, so it is rejected and none
            // of it is forwarded.
            if (length < 0 || (long) length > MAX_BYTES - written)
                throw new IOException("IMAGE_WORKSPACE_LIMIT");
            written += length;
        }
        @Override public void write(int value) throws IOException { reserve(1); out.write(value); }
        /**
         * Without this override, FilterOutputStream would pass each byte of the block to
         * write(int) one at a time. The bounds test is written as a subtraction so that offset +
         * length cannot overflow.
         */
        @Override public void write(byte[] bytes, int offset, int length) throws IOException {
            if (offset < 0 || length < 0 || offset > bytes.length - length)
                throw new IndexOutOfBoundsException();
            reserve(length);
            out.write(bytes, offset, length);
        }
    }
}
