// Stand-in for SuperSLiM's com.tonicartos.superslim.LinearSLM (library not served): only the id
// of the linear section layout, which item layout params name.
package com.tonicartos.superslim;

public class LinearSLM {
    public static final String ID = "linear";
}
