// Stand-in for the WebView provider's boundary interfaces (not served here); only what the project reads.
package org.chromium.support_lib_boundary

import java.lang.reflect.InvocationHandler

interface WebViewProviderFactoryBoundaryInterface {
    val supportedFeatures: Array<String>
    val statics: InvocationHandler
    val webkitToCompatConverter: InvocationHandler
}

interface StaticsBoundaryInterface

interface WebkitToCompatConverterBoundaryInterface
