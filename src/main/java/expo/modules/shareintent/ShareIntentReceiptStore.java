package expo.modules.shareintent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public final class ShareIntentReceiptStore {
    public static final long FILE_BYTES = 100L * 1024 * 1024;
    public static final long IMAGE_BYTES = 25_000_000L;
    public static final long IMAGE_WORKSPACE_BYTES = 70L * 1024 * 1024;
    public static final long CHAT_BYTES = 512L * 1024 * 1024;
    private static final int MAX_PENDING = 64;
    private static final ReentrantLock MUTATIONS = new ReentrantLock();
    private static final ScheduledExecutorService WATCHDOG = Executors
            .newSingleThreadScheduledExecutor(job -> {
                Thread thread = new Thread(job, "share-io-watchdog");
                thread.setDaemon(true);
                return thread;
            });

    private final File root;
    private volatile boolean invalidRead;
    private final Map<String, Batch> active = new ConcurrentHashMap<>();

    public static String mimeType(String value) {
        if (value == null) {
            return "application/octet-stream";
        }
        String mime = value.trim().toLowerCase(Locale.ROOT).split(";", 2)[0].trim();
        return mime.matches("[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+-]+")
                || mime.matches("(image|video|audio)/\\*") ? mime : "application/octet-stream";
    }

    public boolean hasPending(String id) throws IOException {
        return new File(new File(root, "inbox"), validatedId(id) + ".json").exists();
    }

    public static String displayName(String value) {
        String safe = value == null ? "" : value.replace("\u0000", "").trim();
        return safe.isEmpty()
            ? "shared-file"
            : safe.substring(0, Math.min(safe.length(), 255));
    }

    public static String kind(String value, String mime) {
        String extension = value.trim().toLowerCase(Locale.ROOT).replaceAll("^.*\\.", "");
        if (extension.equals("ts")) return "file";
        if (mime.startsWith("image/")) return "image";
        if (mime.startsWith("video/")) return "video";
        if (mime.startsWith("audio/")) return "audio";
        if (Arrays.asList("png", "jpg", "jpeg", "gif", "webp", "bmp", "svg", "heic", "heif", "avif")
                .contains(extension)) return "image";
        if (Arrays.asList("mp4", "mov", "webm", "mkv", "avi", "m4v", "3gp").contains(extension))
            return "video";
        if (Arrays.asList("mp3", "wav", "m4a", "flac", "aac", "ogg", "opus").contains(extension))
            return "audio";
        return "file";
    }

    public static long fileLimit(String filename, String kind) {
        String effectiveKind = kind(filename, kind);
        if (effectiveKind.equals("image")) return IMAGE_BYTES;
        long megabytes = effectiveKind.equals("audio") || effectiveKind.equals("video")
                ? 20L
                : 30L;
        return megabytes * 1024 * 1024;
    }

    public boolean hadInvalidReceipts() { return invalidRead; }

    public ShareIntentReceiptStore(File directory) throws IOException {
        root = directory.getCanonicalFile();
        for (String name : new String[] { "inbox", "sources", "partial", "acknowledged", "image-workspaces" }) mkdir(new File(directory, name));
    }

    public static String validatedId(String value) throws IOException {
        if (value == null || !value.matches(
                "[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}"
            )) throw new IOException("INVALID_RECEIPT");
        return value;
    }

    public File sourceFile(String id, int index) throws IOException {
        validatedId(id);
        if (index < 0 || index > 999) throw new IOException("INVALID_SOURCE");
        return new File(new File(new File(root, "sources"), id), Integer.toString(index));
    }

    public Batch begin(String id, String purpose, int files, int images) throws IOException {
        validatedId(id);
        if (!purpose.equals("chat") && !purpose.equals("save")) throw new IOException("INVALID_PURPOSE");
        if (files < 1 || files > 1_000 || purpose.equals("chat") && (files > 16 || images > 4)) throw new IOException("FILE_LIMIT");
        Batch batch = new Batch(id, purpose, images);
        active.put(id, batch);
        return batch;
    }

    public List<String> read() throws IOException {
        // Sources are only reconciled while both locks are held; otherwise the manifests
        // are still read as they are.
        if (MUTATIONS.tryLock()) {
            try (RandomAccessFile lockFile = new RandomAccessFile(new File(root, ".lock"), "rw");
                    FileChannel lockChannel = lockFile.getChannel()) {
                FileLock lock = null;
                try { lock = lockChannel.tryLock(); } catch (OverlappingFileLockException ignored) {}
                if (lock != null) {
                    try {
                        reconcileSources();
                    } finally {
                        lock.release();
                    }
                }
            } finally {
                MUTATIONS.unlock();
            }
        }
        invalidRead = false;
        return readManifestsUnlocked();
    }

    private List<String> readManifestsUnlocked() throws IOException {
        List<String> manifests = new ArrayList<>();
        File[] files = new File(root, "inbox").listFiles(
                (ignored, name) -> name.endsWith(".json")
            );
        if (files != null) {
            // Oldest first, ties broken by file name.
            Arrays.sort(files, (left, right) -> {
                int order = Long.compare(left.lastModified(), right.lastModified());
                return order != 0 ? order : left.getName().compareTo(right.getName());
            });
            for (File file : files) {
                if (file.length() > 2 * 1024 * 1024) { invalidRead = true; continue; }
                try {
                    manifests.add(readManifest(file));
                } catch (IOException ignored) {
                    // A receipt removed meanwhile is not reported as invalid.
                    if (file.exists()) invalidRead = true;
                }
            }
        }
        return manifests;
    }

    private interface Mutation { void run() throws IOException; }

    // Workspaces leased in this process. Their lock file is not opened again while leased: closing
    // a second handle on it would drop this process's lock.
    private static final Set<File> LEASED = ConcurrentHashMap.newKeySet();
    public static boolean leased(File workspace) { return LEASED.contains(workspace.getAbsoluteFile()); }

    /** Lock-leased output directory for one image of a chat receipt. */
    public static final class ImageWorkspace implements AutoCloseable {
        public final String id;
        public final File output;
        private final RandomAccessFile file;
        private final FileChannel channel;
        private final FileLock lease;
        private boolean closed;

        private ImageWorkspace(String id, File root) throws IOException {
            this.id = id;
            output = new File(root, "image.jpg");
            file = new RandomAccessFile(new File(root, ".lock"), "rw");
            channel = file.getChannel();
            lease = channel.tryLock();
            if (lease == null) {
                channel.close(); file.close(); throw new IOException("WORKSPACE_BUSY");
            }
            LEASED.add(root.getAbsoluteFile());
        }

        @Override public synchronized void close() throws IOException {
            if (closed) return; closed = true; lease.release(); channel.close(); file.close();
            LEASED.remove(output.getParentFile().getAbsoluteFile());
        }
    }
    private final Map<String, ImageWorkspace> workspaces = new ConcurrentHashMap<>();

    /** Marks the source host-owned and removes its pending receipt. */
    public void acknowledge(String id) throws IOException {
        validatedId(id);
        mutate(() -> {
            File source = new File(new File(root, "sources"), id);
            if (!source.getCanonicalFile().equals(source.getAbsoluteFile())) {
                throw new IOException("INVALID_SOURCE");
            }
            if (source.exists()) atomicWrite(new File(source, ".host-owned"), new byte[0]);
            atomicWrite(
                new File(new File(root, "acknowledged"), id + ".ack"),
                new byte[0]
            );
            File[] markers = new File(root, "acknowledged")
                .listFiles((ignored, name) -> name.endsWith(".ack"));
            if (markers != null && markers.length > 128) {
                Arrays.sort(
                    markers,
                    (left, right) -> Long.compare(
                        left.lastModified(),
                        right.lastModified()
                    )
                );
                for (int index = 0; index < markers.length - 128; index++) {
                    deleteFile(markers[index]);
                }
            }
            deleteFile(new File(new File(root, "inbox"), id + ".json"));
        });
    }

    public void releaseSource(String id) throws IOException {
        validatedId(id);
        cancel(id);
        mutate(() -> {
            if (new File(new File(root, "inbox"), id + ".json").exists()) {
                throw new IOException("SOURCE_STILL_PENDING");
            }
            // Refuse while a batch or an image workspace still uses this source.
            if (active.get(id) != null) throw new IOException("SOURCE_BUSY");
            reconcileImageWorkspaces(); // busy workspaces are retained by this call.
            File[] records = new File(root, "image-workspaces").listFiles();
            if (records != null) {
                for (File record : records) {
                    if (id.equals(workspaceReceipt(record))) {
                        throw new IOException("SOURCE_BUSY");
                    }
                }
            }
            deleteTree(new File(new File(root, "sources"), id));
        });
    }

    public void cancel(String id) throws IOException {
        validatedId(id);
        Batch batch = active.get(id);
        if (batch != null) batch.cancel();
    }

    public boolean hasDurable(String id) throws IOException {
        validatedId(id);
        return new File(new File(root, "inbox"), id + ".json").exists()
            || new File(new File(root, "acknowledged"), id + ".ack").exists()
            || new File(new File(new File(root, "sources"), id), ".host-owned").exists();
    }

    public String consumeRecoveryError() throws IOException {
        String[] error = new String[1];
        try {
            mutate(() -> {
                File marker = new File(root, ".recovery-error");
                if (marker.exists()) {
                    error[0] = "SHARE_RESELECT_REQUIRED";
                    deleteFile(marker);
                }
            });
        } catch (IOException e) {
            // A busy store leaves the marker in place and is not an error.
            if (!"SOURCE_BUSY".equals(e.getMessage())) throw e;
        }
        return error[0];
    }

    private void mutate(Mutation mutation) throws IOException {
        if (!MUTATIONS.tryLock()) throw new IOException("SOURCE_BUSY");
        try (RandomAccessFile file = new RandomAccessFile(new File(root, ".lock"), "rw");
                FileChannel channel = file.getChannel()) {
            FileLock lock;
            try { lock = channel.tryLock(); }
            catch (OverlappingFileLockException existing) { throw new IOException("SOURCE_BUSY"); }
            if (lock == null) throw new IOException("SOURCE_BUSY");
            try { mutation.run(); } finally { lock.release(); }
        } finally {
            MUTATIONS.unlock();
        }
    }

    private void reconcileSources() throws IOException {
        // Runs with the store locks held; leftovers of interrupted batches are removed.
        boolean suppressedInProgressStaging = false;
        File[] partials = new File(root, "partial").listFiles();
        if (partials != null) {
            for (File partial : partials) {
                if (partial.getName()
                    .matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")
                    && new File(partial, ".prepared-v2").exists()) {
                    // Staging that was never committed.
                    deleteTree(partial);
                    suppressedInProgressStaging = true;
                }
            }
        }
        File[] sources = new File(root, "sources").listFiles();
        if (sources != null) {
            for (File source : sources) {
                if (source.getName()
                    .matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")
                    && new File(source, ".prepared-v2").exists()
                    && !new File(source, ".host-owned").exists()
                    && !new File(new File(root, "inbox"), source.getName() + ".json").exists()) {
                    // A committed source with neither a pending receipt nor an acknowledgement.
                    deleteTree(source);
                    suppressedInProgressStaging = true;
                }
            }
        }
        if (suppressedInProgressStaging) {
            // Reported once through consumeRecoveryError.
            atomicWrite(new File(root, ".recovery-error"), new byte[0]);
        }
        reconcileImageWorkspaces();
    }

    private String workspaceReceipt(File workspace) throws IOException {
        File marker = new File(workspace, ".prepared-image-v2");
        if (!marker.isFile() || marker.length() != 36) return null;
        String receipt = readManifest(marker);
        try { return validatedId(receipt); }
        catch (IOException invalid) { return null; }
    }

    public ImageWorkspace createImageWorkspace(String id) throws IOException {
        validatedId(id);
        ImageWorkspace[] result = new ImageWorkspace[1];
        mutate(() -> {
            File source = new File(new File(root, "sources"), id);
            if (!source.getCanonicalFile().equals(source.getAbsoluteFile())
                || !new File(source, ".chat").isFile()
                || !new File(source, ".image-workspace").isFile()
                || !hasPending(id) && !new File(source, ".host-owned").isFile()) {
                throw new IOException("INVALID_SOURCE");
            }
            // At most two image workspaces may exist at once.
            reconcileImageWorkspaces();
            File[] existing = new File(root, "image-workspaces").listFiles();
            if (existing != null && existing.length >= 2) throw new IOException("WORKSPACE_BUSY");
            String workspaceId = UUID.randomUUID().toString();
            File workspace = new File(new File(root, "image-workspaces"), workspaceId);
            mkdir(workspace);
            try {
                // The marker names the owning receipt before any output is written.
                atomicWrite(
                    new File(workspace, ".prepared-image-v2"),
                    id.getBytes(StandardCharsets.UTF_8)
                );
                ImageWorkspace created = new ImageWorkspace(workspaceId, workspace);
                workspaces.put(workspaceId, created); result[0] = created;
            } catch (IOException e) {
                deleteTree(workspace); throw e;
            }
        });
        return result[0];
    }

    public void releaseImageWorkspace(String id) throws IOException {
        validatedId(id);
        ImageWorkspace active = workspaces.get(id); if (active != null) active.close();
        mutate(() -> {
            File workspace = new File(new File(root, "image-workspaces"), id);
            if (!workspace.exists()) { workspaces.remove(id); return; }
            // An unmarked directory is not owned by any source.
            if (workspaceReceipt(workspace) == null) throw new IOException("INVALID_SOURCE");
            deleteUnlockedWorkspace(workspace);
        });
    }

    private void reconcileImageWorkspaces() throws IOException {
        File[] records = new File(root, "image-workspaces").listFiles();
        if (records == null) return;
        for (File workspace : records) {
            try { validatedId(workspace.getName()); } catch (IOException malformed) { continue; }
            if (workspaceReceipt(workspace) == null) continue;
            try { deleteUnlockedWorkspace(workspace); }
            catch (IOException busy) {
                if (!"WORKSPACE_BUSY".equals(busy.getMessage())) throw busy;
            }
        }
    }

    private void deleteUnlockedWorkspace(File workspace) throws IOException {
        if (!workspace.getCanonicalFile().equals(workspace.getAbsoluteFile())) {
            throw new IOException("INVALID_SOURCE");
        }
        if (leased(workspace)) throw new IOException("WORKSPACE_BUSY");
        try (RandomAccessFile file = new RandomAccessFile(new File(workspace, ".lock"), "rw");
                FileChannel channel = file.getChannel()) {
            FileLock lock;
            try { lock = channel.tryLock(); }
            catch (OverlappingFileLockException active) {
                throw new IOException("WORKSPACE_BUSY");
            }
            if (lock == null) throw new IOException("WORKSPACE_BUSY");
            try { deleteTree(workspace); workspaces.remove(workspace.getName()); }
            finally { lock.release(); }
        }
    }

    public final class Batch implements AutoCloseable {
        public final String id;
        private final String purpose;
        private final File staging;
        private final File destination;
        private RandomAccessFile lockFile;
        private FileChannel lockChannel;
        private FileLock lock;
        private final AtomicBoolean cancelled = new AtomicBoolean(false);
        private final Object copyState = new Object();
        private volatile long lastProgress = System.nanoTime();
        private volatile InputStream input;
        private volatile Runnable externalCancel;
        private long previousChatBytes;
        private boolean imageWorkspace;
        private long copied;
        private boolean committed;
        private boolean copying;
        private boolean closed;

        private Batch(String id, String purpose, int images) throws IOException {
            this.id = id; this.purpose = purpose;
            staging = new File(new File(root, "partial"), id);
            destination = new File(new File(root, "sources"), id);
            MUTATIONS.lock();
            try {
                lockFile = new RandomAccessFile(new File(root, ".lock"), "rw");
                lockChannel = lockFile.getChannel(); lock = lockChannel.lock();
                if (destination.exists() || staging.exists()) throw new IOException("RECEIPT_EXISTS");
                File[] pending = new File(root, "inbox").listFiles((file, name) -> name.endsWith(".json"));
                if (pending != null && pending.length >= MAX_PENDING) throw new IOException("INBOX_FULL");
                reconcileSources();
                if (purpose.equals("chat")) {
                    File[] sources = new File(root, "sources").listFiles();
                    if (sources != null) for (File source : sources) {
                        // Existing chat sources count against the shared chat quota.
                        if (new File(source, ".chat").exists()) {
                            previousChatBytes += bytes(source);
                            if (new File(source, ".image-workspace").exists()) imageWorkspace = true;
                        }
                    }
                    imageWorkspace = imageWorkspace || images > 0;
                    if (previousChatBytes + workspaceBytes() > CHAT_BYTES) throw new IOException("STAGING_LIMIT");
                }
                mkdir(staging);
                if (!new File(staging, ".prepared-v2").createNewFile()) throw new IOException("STAGING_FAILED");
                if (purpose.equals("chat")) {
                    if (!new File(staging, ".chat").createNewFile()) {
                        throw new IOException("STAGING_FAILED");
                    }
                    if (images > 0) {
                        // Declared images reserve workspace space before any copy starts.
                        if (!new File(staging, ".image-workspace").createNewFile()) {
                            throw new IOException("STAGING_FAILED");
                        }
                    }
                }
            } catch (IOException | RuntimeException failure) {
                try {
                    if (lock != null) lock.release();
                    if (lockChannel != null) lockChannel.close();
                    if (lockFile != null) lockFile.close();
                } finally {
                    MUTATIONS.unlock();
                }
                throw failure;
            }
        }

        private long workspaceBytes() { return imageWorkspace ? IMAGE_WORKSPACE_BYTES : 0; }

        public void markImageWorkspace() throws IOException {
            if (!purpose.equals("chat")) return;
            imageWorkspace = true;
            // Fail before any image work starts if the workspace no longer fits the chat quota.
            if (previousChatBytes + copied + IMAGE_WORKSPACE_BYTES > CHAT_BYTES) {
                throw new IOException("STAGING_LIMIT");
            }
            File marker = new File(staging, ".image-workspace");
            if (!marker.exists() && !marker.createNewFile()) throw new IOException("STAGING_FAILED");
        }

        public void setExternalCancellation(Runnable callback) {
            externalCancel = callback; if (cancelled.get() && callback != null) callback.run();
        }

        public long copy(int index, InputStream stream, long limit, Runnable cancel)
            throws IOException {
            synchronized (copyState) {
                checkCancelled();
                copying = true;
            }
            setExternalCancellation(cancel); input = stream;
            lastProgress = System.nanoTime();
            ScheduledFuture<?> watchdog = WATCHDOG.scheduleAtFixedRate(
                () -> {
                    if (System.nanoTime() - lastProgress > TimeUnit.SECONDS.toNanos(90)) cancel();
                },
                1, 1, TimeUnit.SECONDS
            );
            try (stream; FileOutputStream output = new FileOutputStream(new File(staging, Integer.toString(index)))) {
                byte[] buffer = new byte[64 * 1024]; long total = 0;
                while (true) {
                    checkCancelled(); int read = stream.read(buffer); checkCancelled(); if (read == -1) break;
                    if (read == 0) continue;
                    total += read; if (total > limit) throw new IOException("FILE_LIMIT");
                    if (purpose.equals("chat") && previousChatBytes + copied + read + workspaceBytes() > CHAT_BYTES) throw new IOException("STAGING_LIMIT");
                    if (staging.getUsableSpace() < 1024 * 1024 + read) throw new IOException("DISK_FULL");
                    output.write(buffer, 0, read); copied += read; lastProgress = System.nanoTime();
                }
                output.getFD().sync(); return total;
            } finally {
                watchdog.cancel(false); input = null; externalCancel = null;
                synchronized (copyState) { copying = false; copyState.notifyAll(); }
            }
        }

        private void checkCancelled() throws IOException {
            if (cancelled.get()) throw new IOException("COPY_CANCELLED");
        }

        public void cancel() {
            cancelled.set(true);
            Runnable callback = externalCancel;
            if (callback != null) callback.run(); InputStream current = input;
            if (current != null) try { current.close(); } catch (IOException ignored) {}
            synchronized (copyState) {
                while (copying) {
                    try { copyState.wait(); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); break; }
                }
            }
        }

        public void commit(String manifest) throws IOException {
            checkCancelled();
            if (manifest.getBytes(StandardCharsets.UTF_8).length > 2 * 1024 * 1024) throw new IOException("INVALID_RECEIPT");
            if (!staging.renameTo(destination)) throw new IOException("SOURCE_COMMIT_FAILED");
            try {
                // Sources are in place before the receipt appears in the inbox.
                atomicWrite(new File(new File(root, "inbox"), id + ".json"), manifest.getBytes(StandardCharsets.UTF_8));
                committed = true;
            } catch (IOException failure) {
                deleteTree(destination); throw failure;
            }
        }

        @Override public void close() throws IOException {
            if (closed) return; closed = true;
            try { if (!committed) deleteTree(staging); }
            finally {
                active.remove(id, this);
                try {
                    lock.release(); lockChannel.close(); lockFile.close();
                } finally {
                    MUTATIONS.unlock();
                }
            }
        }
    }

    private static void mkdir(File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("STAGING_FAILED");
    }

    private static void deleteFile(File file) throws IOException {
        if (file.exists() && !file.delete()) throw new IOException("SOURCE_RELEASE_FAILED");
    }

    private static String readManifest(File file) throws IOException {
        try (InputStream input = new FileInputStream(file);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > 2 * 1024 * 1024) {
                    throw new IOException("INVALID_RECEIPT");
                }
                output.write(buffer, 0, read);
            }
            return output.toString("UTF-8");
        }
    }

    private static void deleteTree(File file) throws IOException {
        if (!file.getCanonicalFile().equals(file.getAbsoluteFile())) throw new IOException("INVALID_SOURCE");
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        deleteFile(file);
    }

    private static long bytes(File file) throws IOException {
        if (!file.getCanonicalFile().equals(file.getAbsoluteFile())) throw new IOException("INVALID_SOURCE");
        if (file.isFile()) return file.length();
        long total = 0; File[] children = file.listFiles();
        if (children != null) for (File child : children) total += bytes(child);
        return total;
    }

    private static void atomicWrite(File file, byte[] bytes) throws IOException {
        File temporary = new File(file.getParentFile(), file.getName() + "." + UUID.randomUUID() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(bytes); output.getFD().sync();
        }
        if (!temporary.renameTo(file)) {
            temporary.delete();
            throw new IOException("MANIFEST_COMMIT_FAILED");
        }
    }
}
