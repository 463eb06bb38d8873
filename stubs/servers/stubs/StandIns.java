// Starts every stand-in server in stubs/ at once and points the app's fixed outside addresses (unnamed.Endpoints)
// at them; close() stops them and puts the addresses back. Not a stand-in itself.
package stubs;

import unnamed.Endpoints;

public final class StandIns implements AutoCloseable {
    public final ProviderServer provider;
    public final PairingServer pairing;
    public final TmdbServer tmdb;
    public final WikipediaServer wikipedia;
    public final SubdlServer subdl;
    public final LicenceServer licence;
    public final ReleaseServer release;

    private final String[] saved = {
        Endpoints.tvSetup, Endpoints.tmdbApi, Endpoints.tmdbImage, Endpoints.wikipedia,
        Endpoints.subdlApi, Endpoints.subdlCdn, Endpoints.licence, Endpoints.updates,
    };

    private StandIns() {
        provider = ProviderServer.start();
        pairing = PairingServer.start();
        tmdb = TmdbServer.start();
        wikipedia = WikipediaServer.start();
        subdl = SubdlServer.start();
        licence = LicenceServer.start();
        release = ReleaseServer.start();
    }

    /** Starts all the stand-ins and points Endpoints at them. The provider's address is typed by the user. */
    public static StandIns start() {
        StandIns s = new StandIns();
        Endpoints.tvSetup = s.pairing.baseUrl();
        Endpoints.tmdbApi = s.tmdb.baseUrl();
        Endpoints.tmdbImage = s.tmdb.imageBaseUrl();
        Endpoints.wikipedia = s.wikipedia.baseUrl();
        Endpoints.subdlApi = s.subdl.baseUrl();
        Endpoints.subdlCdn = s.subdl.downloadBaseUrl();
        Endpoints.licence = s.licence.baseUrl();
        Endpoints.updates = s.release.baseUrl();
        return s;
    }

    @Override
    public void close() {
        Endpoints.tvSetup = saved[0];
        Endpoints.tmdbApi = saved[1];
        Endpoints.tmdbImage = saved[2];
        Endpoints.wikipedia = saved[3];
        Endpoints.subdlApi = saved[4];
        Endpoints.subdlCdn = saved[5];
        Endpoints.licence = saved[6];
        Endpoints.updates = saved[7];
        for (StubServer s : new StubServer[] {provider, pairing, tmdb, wikipedia, subdl, licence, release}) s.stop();
    }
}
