package com.esri.arcgis.discovery.persistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * File-system config persistence: each container is a sub-folder of the root folder and each
 * item a file in it, holding the item's ETag on its first line and then the content bytes.
 */
public class ConfigPersistence {
    /** File name of a blank container or item name; real names never encode to it. */
    private static final String BLANK_NAME = "_";

    private Path root;

    ConfigPersistence(Path root) {
        this.root = root;
    }

    /** Stores the item, overwriting any earlier one of the same name. */
    public synchronized PutResponse put(PutRequest request) throws IOException {
        AbstractItem item = request.getItem();
        String eTag = item.getETag() != null ? item.getETag() : String.valueOf(System.currentTimeMillis());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write((eTag + "\n").getBytes(StandardCharsets.UTF_8));
        if (item instanceof ConfigItem && ((ConfigItem) item).getContent() != null) {
            try (InputStream content = ((ConfigItem) item).getContent()) {
                content.transferTo(out);
            }
        }
        Path file = itemFile(item.getContainerName(), item.getConfigItemName());
        Files.createDirectories(file.getParent());
        Files.write(file, out.toByteArray());
        return new PutResponse(eTag);
    }

    /** Reads one item; the response holds no item when it does not exist. */
    public synchronized GetResponse get(GetRequest request) throws IOException {
        Path file = itemFile(request.getContainerName(), request.getConfigItemName());
        if (!Files.isRegularFile(file)) {
            return new GetResponse(null);
        }
        return new GetResponse(readItem(request.getContainerName(), file));
    }

    /** Reads the items of a container that the filter accepts, ordered by name. */
    public synchronized GetAllResponse getAll(GetAllRequest request) throws IOException {
        List<ConfigItem> items = new ArrayList<>();
        Path folder = containerFolder(request.getContainerName());
        if (!Files.isDirectory(folder)) {
            return new GetAllResponse(items);
        }
        List<Path> files;
        try (Stream<Path> list = Files.list(folder)) {
            files = list.filter(Files::isRegularFile)
                    .sorted(Comparator.comparing(ConfigPersistence::itemName))
                    .collect(Collectors.toList());
        }
        ConfigFilter filter = request.getFilter();
        for (Path file : files) {
            ConfigItem item = readItem(request.getContainerName(), file);
            byte[] content = item.getContent().readAllBytes();
            if (filter == null || filter.accept(item.getConfigItemName(), new ByteArrayInputStream(content))) {
                item.setContent(new ByteArrayInputStream(content));
                items.add(item);
            }
        }
        return new GetAllResponse(items);
    }

    /** Deletes one item (ITEM) or a container with all its items (CONTAINER); missing ones are ignored. */
    public synchronized void remove(RemoveRequest request) throws IOException {
        if (request.getType() == RequestType.CONTAINER) {
            Path folder = containerFolder(request.getContainerName());
            if (Files.isDirectory(folder)) {
                try (Stream<Path> walk = Files.walk(folder)) {
                    for (Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                        Files.delete(p);
                    }
                }
            }
        } else {
            Files.deleteIfExists(itemFile(request.getContainerName(), request.getConfigItemName()));
        }
    }

    /** Drops the connection; the persistence cannot be used afterwards. */
    public synchronized void disconnect() {
        root = null;
    }

    private ConfigItem readItem(String containerName, Path file) throws IOException {
        byte[] bytes = Files.readAllBytes(file);
        int newline = 0;
        while (newline < bytes.length && bytes[newline] != '\n') {
            newline++;
        }
        if (newline == bytes.length) {
            throw new IOException("Not a config item file: " + file);
        }
        ConfigItem item = new ConfigItem();
        item.setConfigItemName(itemName(file)).setContainerName(containerName)
                .setETag(new String(bytes, 0, newline, StandardCharsets.UTF_8));
        item.setContent(new ByteArrayInputStream(bytes, newline + 1, bytes.length - newline - 1));
        return item;
    }

    private Path containerFolder(String containerName) {
        if (root == null) {
            throw new IllegalStateException("Config persistence is disconnected");
        }
        return root.resolve(toFileName(containerName));
    }

    private Path itemFile(String containerName, String itemName) {
        return containerFolder(containerName).resolve(toFileName(itemName));
    }

    private static String itemName(Path file) {
        return fromFileName(file.getFileName().toString());
    }

    /** URL-encodes a name, also escaping '_', '.' and '*', so it is a safe file name other than "_". */
    static String toFileName(String name) {
        if (name.isEmpty()) {
            return BLANK_NAME;
        }
        return URLEncoder.encode(name, StandardCharsets.UTF_8)
                .replace("_", "%5F").replace(".", "%2E").replace("*", "%2A");
    }

    static String fromFileName(String fileName) {
        return fileName.equals(BLANK_NAME) ? "" : URLDecoder.decode(fileName, StandardCharsets.UTF_8);
    }

    /** Result of a put: the stored item's ETag. */
    public static class PutResponse {
        private final String eTag;

        PutResponse(String eTag) {
            this.eTag = eTag;
        }

        public String getETag() {
            return eTag;
        }
    }

    /** Result of a get: the item, or null if there is none. */
    public static class GetResponse {
        private final ConfigItem item;

        GetResponse(ConfigItem item) {
            this.item = item;
        }

        public ConfigItem getItem() {
            return item;
        }
    }

    /** Result of a get-all: the accepted items in name order. */
    public static class GetAllResponse {
        private final List<ConfigItem> items;

        GetAllResponse(List<ConfigItem> items) {
            this.items = items;
        }

        public List<ConfigItem> getItemsList() {
            return items;
        }
    }
}
