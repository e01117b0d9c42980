// Stand-in for the DIP platform's Id: a JSON answer holding one identifier, {"id": ...}.
package com.daltetra.dip.util;

public class Id {
    public String id;

    public Id(String id) {
        this.id = id;
    }
}
