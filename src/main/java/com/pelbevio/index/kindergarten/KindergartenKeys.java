/*
 * Lists the five section type codes and the three that hold item lists.
 */
package com.pelbevio.index.kindergarten;

public class KindergartenKeys {

    static final String[] sectionTypes = {"cover", "profile", "cert", "teacher", "student",};
    static final String[] listTypes = {"cert", "teacher", "student",};
}
