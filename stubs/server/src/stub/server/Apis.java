// Part of the backend stand-in (see StubServer): registers each area's routes.
package stub.server;

public class Apis {
    static void registerAll() throws Exception {
        MemberApi.register();
    }
}
