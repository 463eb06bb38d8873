// OkHttp interceptor of the image loader's client: asks servers for an image answer on every artwork request.
package unnamed

import okhttp3.Interceptor
import okhttp3.Response

class ImageRequestInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header("Accept", "image/*,*/*;q=0.8").build())
}
