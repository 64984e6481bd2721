/*
 * Lets the user pick a gallery image or take a photo, runs it through ImageOcrPipeline with the
 * chosen source language, and shows the rendered translation with save and share buttons. Both
 * entry buttons first go through SubscriptionManager.requireFeature, and denial opens
 * PaywallActivity. The camera path also checks the CAMERA permission, then writes into a cache
 * file exposed through FileProvider. processImage is where both paths end: a generation counter
 * lets only the newest run touch the UI, and the shown bitmap is kept in renderedBitmap until it
 * is replaced or the view is destroyed.
 */
package com.jalnorix.app.home

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jalnorix.app.R
import com.jalnorix.app.account.PaywallActivity
import com.jalnorix.app.account.SubscriptionManager
import com.jalnorix.app.databinding.FragmentImageTranslateBinding
import com.jalnorix.app.engine.ImageOcrPipeline
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 图片翻译页面：拍照 / 相册选择 → OCR 翻译 → 结果显示。
 */
class ImageTranslateFragment : Fragment() {

    /**
     * Set in onCreateView and cleared at the end of onDestroyView. The binding getter throws
     * IllegalStateException outside that window, so coroutines compare this field by identity to
     * detect that their view is gone.
     */
    private var _binding: FragmentImageTranslateBinding? = null
    private val binding get() = checkNotNull(_binding)
    private var imageJob: Job? = null
    /**
     * Generation counter bumped by every processImage call and by onDestroyView. For example, run
     * A captures 1 and a second pick captures 2. When A finishes it sees 1 != 2 and recycles its
     * bitmaps without drawing.
     */
    private var imageOperation = 0L
    /**
     * Bitmap currently shown in ivResult and the source for save and share. It is recycled when a
     * newer result replaces it or the view is destroyed, which is why save and share work on
     * copies.
     */
    private var renderedBitmap: Bitmap? = null

    private lateinit var pipeline: ImageOcrPipeline
    private var sourceLanguage = ImageOcrPipeline.SourceLang.LATIN
    /**
     * The camera's output URI and its backing file. openCamera sets both together, and every
     * cleanup path clears both together.
     */
    private var photoUri: Uri? = null
    private var photoFile: File? = null

    /**
     * GetContent yields null when the user backs out, and then nothing happens.
     */
    private val pickImage = registerForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri -> uri?.let(::processImage) }

    /**
     * TakePicture reports only success. The image has already been written to photoUri, which
     * openCamera set before launching. On cancel, the empty target file is removed.
     */
    private val takePhoto = registerForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { success ->
        if (success) {
            photoUri?.let(::processImage)
        } else {
            photoFile?.delete()
            photoFile = null
            photoUri = null
            Toast.makeText(requireContext(), "已取消拍照", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Continues the flow started in launchCamera once the user answers the permission prompt.
     */
    private val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) openCamera() else showCameraPermissionDenied()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentImageTranslateBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new pipeline is built for each view.
        pipeline = ImageOcrPipeline(requireContext())
        // A capture started before the screen was recreated still delivers to its file.
        savedInstanceState?.getString("photoFile")?.let { photoFile = File(it) }
        savedInstanceState?.getString("photoUri")?.let { photoUri = Uri.parse(it) }

        binding.btnTakePhoto.setOnClickListener {
            checkProAndLaunchCamera()
        }

        binding.btnPickImage.setOnClickListener {
            checkProAndPickImage()
        }

        // OCR 源语言选择
        val languages = ImageOcrPipeline.SourceLang.entries
        // Labels are positional. Position n selects SourceLang.entries[n], so this list must
        // follow the enum's declaration order.
        binding.spinnerOcrLanguage.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            listOf("拉丁文字", "中文", "日文", "韩文"),
        )
        binding.spinnerOcrLanguage.onItemSelectedListener = object :
            android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: android.widget.AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long,
            ) {
                sourceLanguage = languages[position]
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }

        // Both result buttons do nothing until a translation has produced renderedBitmap.
        binding.btnSaveResult.setOnClickListener {
            renderedBitmap?.let(::saveResult)
        }
        binding.btnShareResult.setOnClickListener {
            renderedBitmap?.let(::shareResult)
        }

        // 处理参数中的 open_camera 标记，只触发一次
        if (savedInstanceState == null) {
            val shouldOpenCamera = arguments?.getBoolean("open_camera") == true
            if (shouldOpenCamera) {
                // Clearing the flag in arguments keeps a later view recreation without saved state
                // from opening the camera again.
                arguments?.putBoolean("open_camera", false)
                // Deferred to the view's message queue. The isAdded check skips the launch if the
                // fragment was removed before it ran.
                binding.root.post { if (isAdded) checkProAndLaunchCamera() }
            }
        }
    }

    private fun checkProAndLaunchCamera() {
        SubscriptionManager.requireFeature(
            requireContext(),
            SubscriptionManager.Feature.IMAGE_TRANSLATE,
            onGranted = { launchCamera() },
            onDenied = {
                PaywallActivity.launch(
                    requireContext(),
                    SubscriptionManager.Feature.IMAGE_TRANSLATE,
                )
            },
        )
    }

    private fun checkProAndPickImage() {
        SubscriptionManager.requireFeature(
            requireContext(),
            SubscriptionManager.Feature.IMAGE_TRANSLATE,
            onGranted = { pickImage.launch("image/*") },
            onDenied = {
                PaywallActivity.launch(
                    requireContext(),
                    SubscriptionManager.Feature.IMAGE_TRANSLATE,
                )
            },
        )
    }

    /**
     * If the permission is already held, the camera opens directly. Otherwise the cameraPermission
     * callback decides between openCamera and the explanation dialog.
     */
    private fun launchCamera() {
        val ctx = requireContext()
        val granted = ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.CAMERA,
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            openCamera()
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * Each capture gets a timestamped file under cacheDir/shared/images. getUriForFile throws if
     * the provider's configured paths do not cover this directory.
     */
    private fun openCamera() {
        val photosDir = File(requireContext().cacheDir, "shared/images").apply {
            mkdirs()
        }
        val file = File(photosDir, "ocr_photo_${System.currentTimeMillis()}.jpg")
        photoFile = file
        photoUri = FileProvider.getUriForFile(
            requireContext(),
            "${requireContext().packageName}.fileprovider",
            file,
        )
        // launch can throw, for example when no activity handles the capture intent. The file and
        // both fields are then discarded.
        runCatching {
            takePhoto.launch(photoUri!!)
        }.onFailure {
            file.delete()
            photoFile = null
            photoUri = null
            Toast.makeText(requireContext(), "无法启动相机，请检查相机权限", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The permission result can arrive after the fragment is detached, so the dialog is shown only
     * while it is added.
     */
    private fun showCameraPermissionDenied() {
        if (!isAdded) return
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("需要相机权限")
            .setMessage("拍照翻译需要使用摄像头。你可以前往系统设置开启相机权限，或继续使用相册图片。")
            .setNegativeButton("取消", null)
            .setPositiveButton("前往设置") { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:${requireContext().packageName}")
                }
                startActivity(intent)
            }
            .show()
    }

    /**
     * Shared sink for gallery and camera images.
     */
    private fun processImage(uri: Uri) {
        // Cancelling the previous job and taking a new generation number makes any older run
        // stale.
        imageJob?.cancel()
        val localOperation = ++imageOperation
        // Only a camera capture has a temporary file here. A gallery URI never matches photoUri,
        // so the user's file is left untouched.
        val temporaryFile = uri.takeIf { it == photoUri }?.let { photoFile }
        // The binding is captured so the coroutine can tell whether the view it updates is still
        // the current one.
        val localBinding = binding
        localBinding.progressOcr.visibility = View.VISIBLE
        localBinding.ivResult.visibility = View.GONE
        localBinding.resultActions.visibility = View.GONE
        localBinding.tvOcrStatus.apply {
            text = "正在识别并翻译…"
            visibility = View.VISIBLE
        }

        // This uses the view lifecycle scope, so destroying the view cancels the run.
        imageJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                val result = pipeline.process(uri, sourceLanguage)
                // Throws if the job was cancelled while process was running, which skips the UI
                // update.
                ensureActive()
                // A newer run or a new view owns the screen, so this result is discarded and its
                // bitmaps are freed here.
                if (localOperation != imageOperation || _binding !== localBinding) {
                    recycleResult(result.originalBitmap, result.renderedBitmap)
                    return@launch
                }

                // The previous bitmap is recycled before being replaced, so only one rendered
                // result stays alive.
                renderedBitmap?.takeIf { !it.isRecycled }?.recycle()
                renderedBitmap = result.renderedBitmap
                // The pipeline may return the same object as both original and rendered. The
                // original is recycled only when it is a distinct bitmap.
                if (
                    result.originalBitmap !== result.renderedBitmap &&
                    !result.originalBitmap.isRecycled
                ) {
                    result.originalBitmap.recycle()
                }

                localBinding.ivResult.setImageBitmap(result.renderedBitmap)
                localBinding.ivResult.visibility = View.VISIBLE
                localBinding.resultActions.visibility = View.VISIBLE
                // With no blocks, a generic completion message is shown. Otherwise the count picks
                // the plural form, e.g. 3 blocks give the "3" form of both strings.
                if (result.blocks.isEmpty()) {
                    localBinding.tvOcrStatus.text = "图片翻译完成"
                    Toast.makeText(requireContext(), "图片翻译完成", Toast.LENGTH_SHORT).show()
                } else {
                    val successMessage = resources.getQuantityString(
                        R.plurals.ocr_blocks_translated,
                        result.blocks.size,
                        result.blocks.size,
                    )
                    localBinding.tvOcrStatus.text = successMessage
                    Toast.makeText(
                        requireContext(),
                        resources.getQuantityString(
                            R.plurals.ocr_blocks_found,
                            result.blocks.size,
                            result.blocks.size,
                        ),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            } catch (error: CancellationException) {
                // Rethrown so cancellation propagates instead of being reported as an OCR failure.
                throw error
            } catch (_: Exception) {
                // Failures are shown only if this run is still the current one on the same view.
                if (localOperation == imageOperation && _binding === localBinding) {
                    localBinding.tvOcrStatus.text = "图片处理失败，请重试"
                    Toast.makeText(requireContext(), "OCR 失败，请重试", Toast.LENGTH_SHORT).show()
                }
            } finally {
                // A newer run owns the progress indicator, so only the current run hides it.
                if (localOperation == imageOperation && _binding === localBinding) {
                    localBinding.progressOcr.visibility = View.GONE
                }
                // The temporary capture file is deleted whatever the outcome.
                temporaryFile?.delete()
                // The fields are cleared only if they still point at this file. If openCamera
                // started a new capture meanwhile, its file and URI are kept.
                if (photoFile === temporaryFile) {
                    photoFile = null
                    photoUri = null
                }
            }
        }
    }

    /**
     * Frees both bitmaps and copes with them being the same object.
     */
    private fun recycleResult(original: Bitmap, rendered: Bitmap) {
        if (!original.isRecycled) original.recycle()
        if (rendered !== original && !rendered.isRecycled) rendered.recycle()
    }

    private fun saveResult(bitmap: Bitmap) {
        // Works on an immutable copy so the background write cannot meet a bitmap recycled by a
        // newer result or onDestroyView. A null config falls back to ARGB_8888, and a failed copy
        // aborts with a toast.
        val snapshot = bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false)
            ?: run {
                Toast.makeText(requireContext(), "保存失败", Toast.LENGTH_SHORT).show()
                return
            }
        val resolver = requireContext().contentResolver
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // IS_PENDING = 1 keeps the new MediaStore row hidden from other apps until it is
                // fully written. RELATIVE_PATH and IS_PENDING are Android 10+ columns.
                val saved = withContext(Dispatchers.IO) {
                    val values = ContentValues().apply {
                        put(MediaStore.Images.Media.DISPLAY_NAME, "nice_translate_${System.currentTimeMillis()}.png")
                        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                        put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/JalnoRix")
                        put(MediaStore.Images.Media.IS_PENDING, 1)
                    }
                    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                        ?: return@withContext false
                    // A null stream, a false return from compress and a thrown exception all count
                    // as failure. Each one deletes the half-created row.
                    val compressed = runCatching {
                        resolver.openOutputStream(uri)?.use {
                            snapshot.compress(Bitmap.CompressFormat.PNG, 100, it)
                        } ?: false
                    }.getOrDefault(false)
                    if (!compressed) {
                        resolver.delete(uri, null, null)
                        return@withContext false
                    }
                    // Clearing IS_PENDING publishes the image to the gallery.
                    val publishedValues = ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }
                    resolver.update(uri, publishedValues, null, null)
                    true
                }
                Toast.makeText(
                    requireContext(),
                    if (saved) "已保存到相册" else "保存失败",
                    Toast.LENGTH_SHORT,
                ).show()
            } finally {
                // The copy is freed on every exit path, including cancellation.
                if (!snapshot.isRecycled) snapshot.recycle()
            }
        }
    }

    private fun shareResult(bitmap: Bitmap) {
        val snapshot = bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false)
            ?: run {
                Toast.makeText(requireContext(), "分享失败", Toast.LENGTH_SHORT).show()
                return
            }
        // The context is captured before launching, so the IO block does not call requireContext
        // off the main thread.
        val context = requireContext()
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val uri = withContext(Dispatchers.IO) {
                    val directory = File(context.cacheDir, "shared/images").apply { mkdirs() }
                    // The fixed name means each share overwrites the previous image in the same
                    // directory used for camera captures.
                    val file = File(directory, "shared_translation.png")
                    file.outputStream().use { stream ->
                        snapshot.compress(Bitmap.CompressFormat.PNG, 100, stream)
                            .also { compressed ->
                                check(compressed) { "无法生成分享图片" }
                            }
                    }
                    FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.fileprovider",
                        file,
                    )
                }
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "image/png"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // Grants the chosen receiver read access to the FileProvider URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivity(Intent.createChooser(intent, "分享翻译图片"))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Toast.makeText(
                    requireContext(),
                    "分享失败：${error.message ?: error.javaClass.simpleName}",
                    Toast.LENGTH_SHORT,
                ).show()
            } finally {
                if (!snapshot.isRecycled) snapshot.recycle()
            }
        }
    }

    /**
     * Keeps a pending capture's file and URI across recreation, so the restored takePhoto callback
     * can still find them.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("photoFile", photoFile?.path)
        outState.putString("photoUri", photoUri?.toString())
    }

    override fun onDestroyView() {
        // Bumping the generation first makes any result still in flight treat itself as stale.
        imageOperation++
        imageJob?.cancel()
        imageJob = null
        // The image view is cleared before the bitmap is recycled, so it never draws a recycled
        // bitmap.
        binding.ivResult.setImageDrawable(null)
        renderedBitmap?.takeIf { !it.isRecycled }?.recycle()
        renderedBitmap = null
        // A capture file that was never processed is discarded along with the view.
        photoFile?.delete()
        photoFile = null
        photoUri = null
        super.onDestroyView()
        // Cleared last, so the cleanup above can still reach the views.
        _binding = null
    }
}
