// Stand-in for the view animations library's technique enum (shrunken name com.a.a.a.b, renamed
// b_2 in this project), written from its callers: the animations the code plays.
package com.a.a.a;

public enum b_2
{
    Pulse, SlideInLeft, SlideInRight, SlideInUp, SlideOutLeft, SlideOutRight
}
