package com.renroza.live;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

/**
 * 设置页：API Key、服务地址、模型、指令、人设、记忆范围与默认画面，写入 moss_prefs。
 */
public class SettingsActivity extends AppCompatActivity {

    private EditText inputApiKey, inputBaseUrl, inputModel, inputInstructions;
    private EditText inputPersonaName, inputPersonaPrompt, inputUser;
    private TextView tvMemoryScope;
    private SwitchCompat switchCamera;
    private String memoryScope;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        inputApiKey = findViewById(R.id.input_api_key);
        inputBaseUrl = findViewById(R.id.input_base_url);
        inputModel = findViewById(R.id.input_model);
        inputInstructions = findViewById(R.id.input_instructions);
        inputPersonaName = findViewById(R.id.input_persona_name);
        inputPersonaPrompt = findViewById(R.id.input_persona_prompt);
        inputUser = findViewById(R.id.input_user);
        tvMemoryScope = findViewById(R.id.tv_memory_scope);
        switchCamera = findViewById(R.id.switch_camera);

        // 未保存过的项显示 Constants 中的默认值
        SharedPreferences p = prefs();
        inputApiKey.setText(p.getString(Constants.PREF_API_KEY, ""));
        inputBaseUrl.setText(p.getString(Constants.PREF_BASE_URL, Constants.DEFAULT_BASE_URL));
        inputModel.setText(p.getString(Constants.PREF_MODEL, Constants.DEFAULT_MODEL));
        inputInstructions.setText(p.getString(Constants.PREF_INSTRUCTIONS,
                Constants.DEFAULT_INSTRUCTIONS));
        inputPersonaName.setText(p.getString(Constants.PREF_PERSONA_NAME,
                Constants.DEFAULT_PERSONA_NAME));
        inputPersonaPrompt.setText(p.getString(Constants.PREF_PERSONA_PROMPT,
                Constants.DEFAULT_PERSONA_PROMPT));
        inputUser.setText(p.getString(Constants.PREF_USER_ID, ""));
        switchCamera.setChecked(p.getBoolean(Constants.PREF_CAMERA_DEFAULT, false));
        memoryScope = p.getString(Constants.PREF_MEMORY_SCOPE, Constants.MEMORY_SESSION);
        tvMemoryScope.setText(memoryScope);

        // 记忆范围在 session / user 之间切换
        tvMemoryScope.setOnClickListener(v -> {
            memoryScope = Constants.MEMORY_USER.equals(memoryScope)
                    ? Constants.MEMORY_SESSION : Constants.MEMORY_USER;
            tvMemoryScope.setText(memoryScope);
        });
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_save).setOnClickListener(v -> save());
    }

    private void save() {
        prefs().edit()
                .putString(Constants.PREF_API_KEY, text(inputApiKey))
                .putString(Constants.PREF_BASE_URL, text(inputBaseUrl))
                .putString(Constants.PREF_MODEL, text(inputModel))
                .putString(Constants.PREF_INSTRUCTIONS, text(inputInstructions))
                .putString(Constants.PREF_PERSONA_NAME, text(inputPersonaName))
                .putString(Constants.PREF_PERSONA_PROMPT, text(inputPersonaPrompt))
                .putString(Constants.PREF_MEMORY_SCOPE, memoryScope)
                .putString(Constants.PREF_USER_ID, text(inputUser))
                .putBoolean(Constants.PREF_CAMERA_DEFAULT, switchCamera.isChecked())
                .apply();
        finish();
    }

    private static String text(EditText input) {
        return input.getText().toString().trim();
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(Constants.PREFS, MODE_PRIVATE);
    }
}
