/*
 * Declares one method that turns a protocol string into a URI.
 */
package com.talbeza.util.epub;

import java.net.URI;

interface UriResolver {
	URI resolve(final String protocol);

}
