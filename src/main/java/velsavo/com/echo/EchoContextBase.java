/*
 * The service's Context: a ContextWrapper over the host's context that device contexts extend.
 */
package velsavo.com.echo;

import android.content.Context;
import android.content.ContextWrapper;

abstract class EchoContextBase extends ContextWrapper {
    EchoContextBase(Context base) {
        super(base);
    }
}
