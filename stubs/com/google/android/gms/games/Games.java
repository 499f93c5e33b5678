// Stand-in for Games of play-services-games, which no registry serves: the two members this library uses.
package com.google.android.gms.games;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public final class Games {
    public static final Scope SCOPE_GAMES_LITE = new Scope(Scopes.GAMES_LITE);

    /**
     * Takes no options here, whereas the public Games.API is built with Games.GamesOptions.
     */
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Games.API",
            new Api.AbstractClientBuilder<GmsClient<IInterface>, Api.ApiOptions.NoOptions>() {
                @Override
                public GmsClient<IInterface> buildClient(Context context, Looper looper, ClientSettings settings,
                        Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener listener) {
                    return new GmsClient<IInterface>(context, looper, 1, settings, callbacks, listener) {
                        @Override
                        protected String getServiceDescriptor() {
                            return "com.google.android.gms.games.internal.IGamesService";
                        }

                        @Override
                        protected String getStartServiceAction() {
                            return "com.google.android.gms.games.service.START";
                        }

                        @Override
                        protected IInterface createServiceInterface(IBinder binder) {
                            // queryLocalInterface gives null for a binder from another process, so
                            // this client gets no service interface there.
                            return binder.queryLocalInterface(getServiceDescriptor());
                        }
                    };
                }
            }, new Api.ClientKey<GmsClient<IInterface>>());
}
