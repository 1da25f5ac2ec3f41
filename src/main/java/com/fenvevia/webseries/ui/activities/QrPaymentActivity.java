/*
 * Runs the manual QR payment screen for one subscription plan, which arrives as intent extras:
 * plan id, name and price. onCreate binds the views, fills them from PrefManager keys, and wires
 * the buttons. Those keys hold the QR image URL, UPI id, mobile number, instructions and a
 * tutorial video URL. The user picks a payment screenshot through the media permission check, the
 * picker and resolveFileFromUri, which store it in selectedScreenshotFile. submitQrForm then
 * validates the form and uploads it with Retrofit as multipart, showing dialogProgress until the
 * network result or the upload callbacks dismiss it. The server's code chooses between a result
 * dialog that may close the screen and a plain error toast.
 */
package com.fenvevia.webseries.ui.activities;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.fenvevia.webseries.Provider.PrefManager;
import com.fenvevia.webseries.R;
import com.fenvevia.webseries.api.ProgressRequestBody;
import com.fenvevia.webseries.api.apiClient;
import com.fenvevia.webseries.api.apiRest;
import com.fenvevia.webseries.entity.ApiResponse;
import com.fenvevia.webseries.entity.ApiValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import toast.ToastMessages;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own upload listener: the ProgressRequestBody built in submitQrForm is given this
 * activity as its callbacks object.
 */
public class QrPaymentActivity extends AppCompatActivity implements ProgressRequestBody.UploadCallbacks {

    /**
     * Request code for the gallery picker; onActivityResult ignores results carrying any other
     * code.
     */
    private static final int PICK_IMAGE = 1558;
    /**
     * Shared by both permission branches in checkAndRequestPermissions and matched in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 1002;
    /**
     * Compared against the file size in whole megabytes after integer division, so only files of
     * 21 MB and above fail.
     */
    private static final long MAX_SCREENSHOT_MB = 20L;

    /**
     * Either a real media file path or a copy in the cache dir; it stays null until a pick
     * succeeds, and submitQrForm refuses to upload without it.
     */
    private File selectedScreenshotFile;
    private ProgressDialog dialogProgress;
    private PrefManager prf;

    /**
     * Plan values read once from the intent extras; they are shown on screen, put into the infos
     * text and sent as the plan id of the upload.
     */
    private int planId;
    private String planName;
    private double planPrice;

    private ImageView imageBack;
    private ImageView imageQr;
    private ImageView imageCopyUpi;
    private ImageView imageCopyMobile;

    private RelativeLayout buttonSubmit;
    private RelativeLayout buttonSelectFile;
    private RelativeLayout buttonDownloadQr;
    private RelativeLayout buttonWatchVideo;

    private AppCompatEditText inputReference;

    private TextView textPlanPrice;
    private TextView textScanPay;
    private TextView textUpiValue;
    private TextView textMobileValue;
    private TextView textInstructionHi;
    private TextView textInstructionEn;
    private TextView textAttachmentStatus;

    private LinearLayout layoutQrImageSection;
    private LinearLayout layoutUpiSection;
    private LinearLayout layoutMobileSection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // If there are no extras the screen closes, and the return also skips view binding, so no
        // listener is wired on a screen that is finishing.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_payment);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }
        // A missing plan key yields 0 and a missing price yields 0.0; only the name is given a
        // non-null default because it is concatenated into labels.
        planId = extras.getInt("plan");
        planName = extras.getString("name");
        if (planName == null) planName = "";
        planPrice = extras.getDouble("price", 0D);

        prf = new PrefManager(getApplicationContext());

        initViews();
        bindDataFromPrefs();
        initActions();
    }

    private void initViews() {
        imageBack = findViewById(R.id.image_view_qr_payment_back);
        imageQr = findViewById(R.id.image_view_qr_payment_qr);
        imageCopyUpi = findViewById(R.id.image_view_qr_copy_upi);
        imageCopyMobile = findViewById(R.id.image_view_qr_copy_mobile);

        buttonSubmit = findViewById(R.id.payButtonQr);
        buttonSelectFile = findViewById(R.id.select_file_qr);
        buttonDownloadQr = findViewById(R.id.button_qr_payment_download);
        buttonWatchVideo = findViewById(R.id.button_qr_watch_video);

        inputReference = findViewById(R.id.text_input_edit_text_qr_reference);

        textPlanPrice = findViewById(R.id.text_view_qr_payment_plan_price);
        textScanPay = findViewById(R.id.text_view_qr_payment_scan_pay);
        textUpiValue = findViewById(R.id.text_view_qr_payment_upi_value);
        textMobileValue = findViewById(R.id.text_view_qr_payment_mobile_value);
        textInstructionHi = findViewById(R.id.text_view_qr_instruction_hi);
        textInstructionEn = findViewById(R.id.text_view_qr_instruction_en);
        textAttachmentStatus = findViewById(R.id.text_view_qr_attachment_status);

        layoutQrImageSection = findViewById(R.id.layout_qr_image_section);
        layoutUpiSection = findViewById(R.id.layout_qr_upi_section);
        layoutMobileSection = findViewById(R.id.layout_qr_mobile_section);
    }

    private void bindDataFromPrefs() {
        // With an empty currency formatPrice falls back to the raw double, so a 199 plan shows as
        // "199.0" with no unit.
        final String currency = safeString(prf.getString("APP_CURRENCY"));
        final String formattedPrice = formatPrice(planPrice, currency);
        textPlanPrice.setText(planName + " - " + formattedPrice);
        textScanPay.setText("Scan QR and Pay - " + formattedPrice);

        final String qrImageUrl = safeString(prf.getString("APP_QR_IMAGE_URL"));
        final String upiId = safeString(prf.getString("APP_QR_UPI_ID"));
        final String mobileNumber = safeString(prf.getString("APP_QR_MOBILE"));
        final String instructionHi = safeString(prf.getString("APP_QR_INSTRUCTION_HI"));
        final String instructionEn = safeString(prf.getString("APP_QR_INSTRUCTION_EN"));
        final String tutorialVideoUrl = safeString(prf.getString("APP_QR_VIDEO_URL"));

        // A section appears only when its flag reads TRUE in any letter case and its value is
        // non-empty; a TRUE flag with an empty value still hides it.
        final boolean showQrImage = "TRUE".equalsIgnoreCase(prf.getString("APP_QR_SHOW_QR")) && !TextUtils.isEmpty(qrImageUrl);
        final boolean showUpi = "TRUE".equalsIgnoreCase(prf.getString("APP_QR_SHOW_UPI")) && !TextUtils.isEmpty(upiId);
        final boolean showMobile = "TRUE".equalsIgnoreCase(prf.getString("APP_QR_SHOW_MOBILE")) && !TextUtils.isEmpty(mobileNumber);

        layoutQrImageSection.setVisibility(showQrImage ? View.VISIBLE : View.GONE);
        layoutUpiSection.setVisibility(showUpi ? View.VISIBLE : View.GONE);
        layoutMobileSection.setVisibility(showMobile ? View.VISIBLE : View.GONE);

        // The video button depends only on the URL being present; there is no separate show flag
        // for it.
        buttonWatchVideo.setVisibility(TextUtils.isEmpty(tutorialVideoUrl) ? View.GONE : View.VISIBLE);
        textUpiValue.setText(upiId);
        textMobileValue.setText(mobileNumber);

        if (!TextUtils.isEmpty(instructionHi)) {
            textInstructionHi.setText(instructionHi);
            textInstructionHi.setVisibility(View.VISIBLE);
        } else {
            textInstructionHi.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(instructionEn)) {
            textInstructionEn.setText(instructionEn);
            textInstructionEn.setVisibility(View.VISIBLE);
        } else {
            textInstructionEn.setVisibility(View.GONE);
        }

        // Glide is only asked to load when the QR section is visible, so a hidden section never
        // triggers a network fetch.
        if (showQrImage) {
            Glide.with(this)
                    .load(qrImageUrl)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(imageQr);
        }

        // Starts in the "No screenshot attached" state until onActivityResult records a file.
        updateAttachmentStatus(null);
    }

    private void initActions() {
        buttonSubmit.setOnClickListener(v -> submitQrForm());

        buttonSelectFile.setOnClickListener(v -> checkAndRequestPermissions());

        imageBack.setOnClickListener(v -> finish());

        buttonDownloadQr.setOnClickListener(v -> downloadQrImage());

        buttonWatchVideo.setOnClickListener(v -> openTutorialVideo());

        // Copies what the TextView shows, which bindDataFromPrefs set from prefs, so an empty
        // value gives a "not available" toast instead of an empty clip.
        imageCopyUpi.setOnClickListener(v -> copyToClipboard("UPI ID", textUpiValue.getText().toString()));

        imageCopyMobile.setOnClickListener(v -> copyToClipboard("Mobile Number", textMobileValue.getText().toString()));
    }

    /**
     * Checks run in a fixed order: reference text, then screenshot present, then size, then login.
     * Only when all pass is the progress dialog shown and the request sent.
     */
    private void submitQrForm() {
        if (!validateReference()) {
            return;
        }

        // exists() also catches a file deleted after it was picked, for example a cache copy
        // cleared by the system.
        if (selectedScreenshotFile == null || !selectedScreenshotFile.exists()) {
            ToastMessages.error(this, "Screenshot upload mandatory", Toast.LENGTH_SHORT).show();
            return;
        }

        // Bytes are divided down to whole megabytes, discarding fractions: 20.9 MB becomes 20 and
        // passes, while 21.0 MB becomes 21 and is rejected.
        if (selectedScreenshotFile.length() / 1024 / 1024 > MAX_SCREENSHOT_MB) {
            ToastMessages.error(this, "Max file size allowed 20M", Toast.LENGTH_SHORT).show();
            return;
        }

        // Exact, case-sensitive match, unlike the section flags; any other value sends the user to
        // login and closes this screen, dropping the chosen screenshot.
        if (!"TRUE".equals(prf.getString("LOGGED"))) {
            startActivity(new Intent(this, LoginActivity.class));
            overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
            finish();
            return;
        }

        // Indeterminate and shown before the request is built; both the Retrofit callbacks and the
        // upload callbacks dismiss it through dismissProgressDialog.
        dialogProgress = ProgressDialog.show(
                this,
                null,
                getResources().getString(R.string.operation_progress),
                true
        );

        // The stored user id string is parsed here, after the login check.
        Integer userId = Integer.parseInt(prf.getString("ID_USER"));
        String token = prf.getString("TOKEN_USER");
        // Trimmed the same way validateReference trimmed it, so the value sent matches the one
        // that passed validation.
        String reference = inputReference.getText() == null ? "" : inputReference.getText().toString().trim();
        String infos = buildInfos(reference);

        ProgressRequestBody fileRequestBody = new ProgressRequestBody(selectedScreenshotFile, this);
        // The form field name and the original file name go with the multipart part; for a cache
        // copy that name is the generated qr_payment_ timestamp name.
        MultipartBody.Part parts = MultipartBody.Part.createFormData(
                "uploaded_file",
                selectedScreenshotFile.getName(),
                fileRequestBody
        );

        apiClient.getClient().create(apiRest.class)
                .SubscriptionQr(parts, userId, token, reference, infos, planId)
                .enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        dismissProgressDialog();
                        ToastMessages.error(QrPaymentActivity.this, t.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        dismissProgressDialog();
                        // An HTTP error status or a missing body never reaches the code-based
                        // branches and only shows the generic cancel message.
                        if (!response.isSuccessful() || response.body() == null) {
                            ToastMessages.error(QrPaymentActivity.this, getResources().getString(R.string.operation_canceller), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        ApiResponse apiResponse = response.body();
                        // The support number from the response values wins; the
                        // APP_QR_SUPPORT_WHATSAPP pref is used only when the response has none.
                        String supportNumber = getApiValue(apiResponse, "support_whatsapp");
                        if (TextUtils.isEmpty(supportNumber)) {
                            supportNumber = prf.getString("APP_QR_SUPPORT_WHATSAPP");
                        }

                        String callbackMessage = apiResponse.getMessage();
                        // Codes 200 and 409 open the dialog set to close the screen on exit. Code
                        // 422 only toasts, so the user can correct the form. A null or any other
                        // code opens the dialog without closing the screen.
                        if (apiResponse.getCode() != null && (apiResponse.getCode() == 200 || apiResponse.getCode() == 409)) {
                            openSubmissionDialog(callbackMessage, supportNumber, true);
                        } else if (apiResponse.getCode() != null && apiResponse.getCode() == 422) {
                            ToastMessages.error(QrPaymentActivity.this, apiResponse.getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            openSubmissionDialog(callbackMessage, supportNumber, false);
                        }
                    }
                });
    }

    /**
     * Not cancelable, so it closes only through its buttons. refreshOnClose decides whether either
     * button also finishes the activity.
     */
    private void openSubmissionDialog(String message, String supportNumber, boolean refreshOnClose) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("QR Payment")
                .setMessage(safeString(message))
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, which) -> {
                    dialog.dismiss();
                    if (refreshOnClose) {
                        finish();
                    }
                });

        // The WhatsApp button is added only when a support number exists; it opens the chat first,
        // then applies the same close rule as OK.
        if (!TextUtils.isEmpty(supportNumber)) {
            builder.setNegativeButton("Contact WhatsApp", (dialog, which) -> {
                openWhatsAppSupport(supportNumber);
                dialog.dismiss();
                if (refreshOnClose) {
                    finish();
                }
            });
        }

        builder.show();
    }

    private void openWhatsAppSupport(String supportNumber) {
        // Keeps digits only, so "+1 (555) 010-2233" becomes "15550102233"; input with no digits
        // gets the not-configured toast.
        String phone = supportNumber == null ? "" : supportNumber.replaceAll("[^0-9]", "");
        if (TextUtils.isEmpty(phone)) {
            ToastMessages.error(this, "Support WhatsApp number not configured", Toast.LENGTH_SHORT).show();
            return;
        }
        String message = "Hi, I submitted QR payment for subscription. Please verify my request.";
        // The preset message is URI-encoded so its spaces and punctuation survive as the text
        // query parameter of the WhatsApp chat link.
        String url = "https://wa.me/" + phone + "?text=" + Uri.encode(message);
        try {
            // Any failure to start the view intent, such as no app able to handle the link, is
            // caught and shown as a toast.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            ToastMessages.error(this, "Unable to open WhatsApp", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the first entry whose name equals key and whose value is non-null; a null response,
     * null list or no match all give "". key must be non-null.
     */
    private String getApiValue(ApiResponse response, String key) {
        if (response == null || response.getValues() == null) {
            return "";
        }
        for (ApiValue value : response.getValues()) {
            if (value != null && key.equals(value.getName()) && value.getValue() != null) {
                return value.getValue();
            }
        }
        return "";
    }

    private boolean validateReference() {
        String reference = inputReference.getText() == null ? "" : inputReference.getText().toString().trim();
        // Whitespace-only input counts as empty because of the trim above.
        if (TextUtils.isEmpty(reference)) {
            inputReference.setError("UTR / WhatsApp Number is mandatory");
            requestFocus(inputReference);
            return false;
        }
        inputReference.setError(null);
        return true;
    }

    private void requestFocus(View view) {
        // The soft keyboard is forced visible only if focus actually moved to the field.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void downloadQrImage() {
        // Read from prefs again at tap time rather than reusing the value bound at startup.
        final String qrImageUrl = safeString(prf.getString("APP_QR_IMAGE_URL"));
        if (TextUtils.isEmpty(qrImageUrl)) {
            ToastMessages.error(this, "QR image not available", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // Exceptions from parsing the URL, building the request or enqueueing it are all
            // turned into a single error toast.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(qrImageUrl));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setTitle("Jalva TV QR Payment");
            request.setDescription("Downloading QR image");
            // The millisecond timestamp gives each download its own name in the public Downloads
            // folder, so repeated taps do not collide.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Hotwebseries_qr_" + System.currentTimeMillis() + ".png");
            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // If the download service is unavailable nothing is queued and no message is shown.
            if (manager != null) {
                manager.enqueue(request);
                ToastMessages.success(this, "QR download started", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            ToastMessages.error(this, "Unable to download QR", Toast.LENGTH_SHORT).show();
        }
    }

    private void copyToClipboard(String label, String value) {
        if (TextUtils.isEmpty(value)) {
            ToastMessages.error(this, label + " not available", Toast.LENGTH_SHORT).show();
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(label, value));
            ToastMessages.success(this, label + " copied", Toast.LENGTH_SHORT).show();
        }
    }

    private void openTutorialVideo() {
        // Checked again even though the button is hidden when the URL is empty.
        final String videoUrl = safeString(prf.getString("APP_QR_VIDEO_URL"));
        if (TextUtils.isEmpty(videoUrl)) {
            ToastMessages.error(this, "Tutorial video not available", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, QrTutorialVideoActivity.class);
        intent.putExtra(QrTutorialVideoActivity.EXTRA_URL, videoUrl);
        intent.putExtra(QrTutorialVideoActivity.EXTRA_TITLE, "QR Subscription Buy Process");
        startActivity(intent);
    }

    private void checkAndRequestPermissions() {
        // Android 13 and later use READ_MEDIA_IMAGES and earlier versions use
        // READ_EXTERNAL_STORAGE. When permission is already held the picker opens at once;
        // otherwise the picker waits for onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, PERMISSION_REQUEST_CODE);
            } else {
                selectImage();
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
            } else {
                selectImage();
            }
        }
    }

    private void selectImage() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");
        startActivityForResult(galleryIntent, PICK_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks or results with no URI are ignored silently; only a URI that cannot be
        // turned into an existing file shows the error toast.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            File selectedFile = resolveFileFromUri(data.getData());
            if (selectedFile != null && selectedFile.exists()) {
                selectedScreenshotFile = selectedFile;
                updateAttachmentStatus(selectedFile.getName());
            } else {
                ToastMessages.error(this, "Unable to read selected screenshot", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Tries the MediaStore DATA column first to use the existing file directly. If that yields
     * nothing or throws, it copies the content stream into a timestamped .jpg in the cache dir.
     * Returns null when the stream cannot be opened or the copy fails.
     */
    private File resolveFileFromUri(Uri uri) {
        try {
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
            if (cursor != null) {
                try {
                    // The cursor is closed in finally whichever branch returns, including the
                    // early return of a found file.
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        if (columnIndex >= 0) {
                            String filePath = cursor.getString(columnIndex);
                            if (!TextUtils.isEmpty(filePath)) {
                                File file = new File(filePath);
                                // A path the column reports but that is not on disk falls through
                                // to the stream copy.
                                if (file.exists()) {
                                    return file;
                                }
                            }
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // fallback below
        }

        try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
            if (inputStream == null) {
                return null;
            }

            // The .jpg name is fixed whatever the picked image's real format; each pick writes a
            // new cache file.
            File cacheFile = new File(getCacheDir(), "qr_payment_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream outputStream = new FileOutputStream(cacheFile)) {
                byte[] buffer = new byte[4096];
                int read;
                // Copies in 4 KB chunks until read returns -1 at end of stream.
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
                outputStream.flush();
            }
            return cacheFile;
        } catch (IOException e) {
            return null;
        }
    }

    private void updateAttachmentStatus(String fileName) {
        // null and "" both select the empty state, which is how bindDataFromPrefs resets it.
        if (TextUtils.isEmpty(fileName)) {
            textAttachmentStatus.setText("No screenshot attached");
            textAttachmentStatus.setTextColor(getResources().getColor(R.color.white_text));
        } else {
            textAttachmentStatus.setText("Screenshot attached: " + fileName);
            textAttachmentStatus.setTextColor(getResources().getColor(R.color.green));
        }
    }

    /**
     * Builds a four-line plain-text summary sent as the infos field, using the same price format
     * as the screen labels.
     */
    private String buildInfos(String reference) {
        String currency = safeString(prf.getString("APP_CURRENCY"));
        return "QR Payment Form\n"
                + "Reference: " + reference + "\n"
                + "Plan: " + planName + "\n"
                + "Price: " + formatPrice(planPrice, currency);
    }

    /**
     * Whole prices drop the decimals only when a currency is set: 199.0 with "INR" gives "199
     * INR", 199.5 gives "199.5 INR", and an empty currency gives "199.0".
     */
    private String formatPrice(double price, String currency) {
        if (TextUtils.isEmpty(currency)) {
            return String.valueOf(price);
        }
        if (price == Math.rint(price)) {
            return ((int) price) + " " + currency;
        }
        return price + " " + currency;
    }

    private String safeString(String value) {
        return value == null ? "" : value;
    }

    @Override
    public void onProgressUpdate(int percentage) {
        if (dialogProgress != null) {
            dialogProgress.setProgress(percentage);
        }
    }

    @Override
    public void onError() {
        dismissProgressDialog();
    }

    @Override
    public void onFinish() {
        dismissProgressDialog();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty grantResults, as when the prompt is interrupted, is treated the same as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                selectImage();
            } else {
                ToastMessages.error(this, "Permission denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Safe to call repeatedly: the isShowing check makes calls after the first do nothing. Any
     * exception from dismiss, for example after the window is gone, is swallowed.
     */
    private void dismissProgressDialog() {
        try {
            if (dialogProgress != null && dialogProgress.isShowing()) {
                dialogProgress.dismiss();
            }
        } catch (Exception ignore) {
        }
    }
}
