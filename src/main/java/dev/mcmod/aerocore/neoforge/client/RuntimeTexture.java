package dev.mcmod.aerocore.neoforge.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Objects;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.MipmapGenerator;
import net.minecraft.server.packs.resources.ResourceManager;

/// A mipmapped [AbstractTexture] over a [NativeImage] the client owns.
public final class RuntimeTexture extends AbstractTexture {
  private static final int GL_TEXTURE_MAX_ANISOTROPY = 0x84FE;

  private NativeImage image;
  private final boolean clamp;

  /// Constructs the texture. `clamp` disables wrapping.
  public RuntimeTexture(NativeImage image, boolean clamp) {
    this.image = Objects.requireNonNull(image, "image");
    this.clamp = clamp;
  }

  /// Uploads the image with a full mip chain.
  @Override
  public void load(ResourceManager manager) {
    this.upload();
  }

  /// Frees the CPU-side copy of the uploaded image.
  @Override
  public void close() {
    this.image.close();
  }

  /// Swaps in new pixel contents and re-uploads.
  public void replace(NativeImage next) {
    RenderSystem.assertOnRenderThreadOrInit();
    var old = image;
    image = Objects.requireNonNull(next, "image");
    if (old != next) {
      old.close();
    }
    upload();
  }

  /// Image width in pixels.
  public int width() {
    return image.getWidth();
  }

  /// Image height in pixels.
  public int height() {
    return image.getHeight();
  }

  private void upload() {
    RenderSystem.assertOnRenderThreadOrInit();
    var w = image.getWidth();
    var h = image.getHeight();
    var levels = 0;
    while (w >> levels + 1 >= 1 && h >> levels + 1 >= 1 && levels < 8) {
      levels++;
    }
    var mips = MipmapGenerator.generateMipLevels(new NativeImage[]{image}, levels);
    TextureUtil.prepareImage(getId(), levels, w, h);
    for (var i = 0; i <= levels; i++) {
      mips[i].upload(i, 0, 0, 0, 0, Math.max(1, w >> i), Math.max(1, h >> i),
          true, clamp, true, i > 0);
    }
    // Anisotropic filtering at the configured level, when above 1.
    var a = FinishTexture.maxAnisotropy();
    if (a > 1.0f) {
      bind();
      GlStateManager._texParameter(0x0DE1, GL_TEXTURE_MAX_ANISOTROPY, a);
    }
    this.blur = true;
    this.mipmap = true;
  }
}
