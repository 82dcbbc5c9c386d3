// Stand-in for the runtime's ControllerListener, through which the runtime's ICC engine (not part
// of this project) reports to the runtime that created the IccController. The engine stand-in
// reports nothing, so it has no members.
package com.solmetro.gt.icc;

public interface ControllerListener {
}
