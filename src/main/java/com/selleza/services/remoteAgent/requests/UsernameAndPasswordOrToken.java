package com.selleza.services.remoteAgent.requests;

import lombok.Data;
import lombok.ToString;

/**
 * A connection agent's credentials: a token, or when it sends none, a username and password.
 */
@Data
public class UsernameAndPasswordOrToken implements WithConAgToken, WithUsernameAndPassword {
    @ToString.Exclude
    private String token;

    private String username;

    @ToString.Exclude
    private String password;
}
