// Stand-in for the view animations library's technique enum Techniques, written from its callers:
// the animations the code plays.
package com.daimajia.androidanimations.library;

public enum Techniques
{
    /**
     * The library's enum has many more techniques than these six.
     */
    Pulse, SlideInLeft, SlideInRight, SlideInUp, SlideOutLeft, SlideOutRight
}
