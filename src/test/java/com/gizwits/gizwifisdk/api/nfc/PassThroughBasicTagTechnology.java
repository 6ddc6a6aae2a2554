package com.gizwits.gizwifisdk.api.nfc;

import org.robolectric.annotation.Implements;

/**
 * Takes the place of Robolectric's stock shadow, which fakes connect(), so that the framework's own
 * tag technology code runs against the tag stand-in.
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class PassThroughBasicTagTechnology {
}
