/*
 * Holds an input's tag, name and two channel flags; the constructor sets the tag and flags and
 * leaves inputName null.
 */
package com.welritor.IntellusControl.viewmodels;

public class InputState {
    public String inputTag;
    public String inputName;
    public boolean channelA;
    public boolean channelB;

    public InputState(String inputTag, boolean channelA, boolean channelB){
        this.inputTag = inputTag;
        this.channelA = channelA;
        this.channelB = channelB;
    }
}
