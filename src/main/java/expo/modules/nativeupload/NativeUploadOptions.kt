/*
 * Carries one native upload's options as an Expo record; each field keeps its default, POST for
 * method, when omitted.
 */
package expo.modules.nativeupload

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class NativeUploadOptions : Record {
  @Field var url: String = ""
  @Field var uploadId: String = ""
  @Field var method: String = "POST"
  @Field var sourceUri: String = ""
  @Field var headers: Map<String, String> = emptyMap()
  @Field var contentLength: Double = 0.0
  @Field var offset: Double = 0.0
}
