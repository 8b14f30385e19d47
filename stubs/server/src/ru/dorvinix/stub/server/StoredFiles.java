// Stored files: uploads are kept in State.files under their own path (/api/uploads/<uuid>.<ext>)
// and served with their exact type. An upload's name is an unguessable UUID, so the catalog can
// show published photos to anyone.
package ru.dorvinix.stub.server;

final class StoredFiles {
    private StoredFiles() {}

    static void register(Server server) {
        server.route("/api/uploads/", call -> serve(server.state, call.path));
    }

    static Server.Reply serve(State state, String path) {
        State.Stored stored = state.files.get(path);
        if (stored == null) throw new Call.Fail(404, "Файл не найден");
        return new Server.Reply(200, stored.type, stored.bytes);
    }

    /** Keeps the bytes under a new path below the folder and returns that path. */
    static String store(State state, String folder, String extension, String owner, String type, byte[] bytes) {
        String path = folder + State.uuid() + "." + extension;
        state.files.put(path, new State.Stored(owner, type, bytes));
        return path;
    }
}
