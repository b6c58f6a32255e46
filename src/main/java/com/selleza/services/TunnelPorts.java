/*
 * Holds two tunnel port numbers, main and dv, and refuses to build when they are equal.
 */
package com.selleza.services;

import lombok.Value;

@Value
public class TunnelPorts {
    private int main;
    private int dv;

    public TunnelPorts(int main, int dv) {

        if(main == dv) {
            throw new IllegalArgumentException("Tunnel ports must be different");
        }

        this.main = main;
        this.dv = dv;
    }
}
