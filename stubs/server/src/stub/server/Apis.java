// Part of the backend stand-in (see StubServer): registers each area's routes.
package stub.server;

public class Apis {
    static void registerAll() throws Exception {
        MemberApi.register();
        LoginApi.register();
        AccountApi.register();
        SystemApi.register();
        GoodsApi.register();
        TaskApi.register();
        ExhibitionApi.register();
        ProfitApi.register();
        MyApi.register();
        DetailApi.register();
        InviteApi.register();
        ChallengeApi.register();
    }
}
