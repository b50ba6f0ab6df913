/*
 * FujiCommandRuntime2 preset with the name FujiVsiCommandRuntime, using a new VsiDefault protocol
 * unless another is passed.
 */
package unnamed

class VsiCommandRuntime(protocol: VsiDefault = VsiDefault()) : FujiCommandRuntime2(protocol, "FujiVsiCommandRuntime")
