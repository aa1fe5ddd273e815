// Stand-in for firebase-auth (see FirebaseAuth): a user signed in with a phone number.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseUser {

    private final String uid;

    FirebaseUser(String phoneNumber) {
        uid = UUID.nameUUIDFromBytes(phoneNumber.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    public String getUid() {
        return uid;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // Not a signed JWT as firebase-auth gives; forceRefresh is ignored.
        return Tasks.forResult(new GetTokenResult(uid + "." + UUID.randomUUID().toString().replace("-", "")));
    }
}
