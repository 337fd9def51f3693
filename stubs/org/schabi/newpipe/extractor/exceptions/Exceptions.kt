// Stand-in for NewPipe Extractor's exception classes (only what the app uses).
package org.schabi.newpipe.extractor.exceptions

open class ExtractionException(message: String) : Exception(message)
open class ParsingException(message: String) : ExtractionException(message)
open class ContentNotAvailableException(message: String) : ParsingException(message)
class AgeRestrictedContentException(message: String) : ContentNotAvailableException(message)
class ReCaptchaException(message: String, val url: String) : ExtractionException(message)
