/*
 * Builds a login or register form depending on a boolean intent extra, then on submit checks the
 * fields and calls the server off the main thread through CoreClient. A reply that carries a token
 * is written to Prefs together with the user name, then the page is logged, toasted and finished
 * on the UI thread. Any failure, including a reply with no token, is shown as a reason in tvMsg.
 */
package com.garvadex.jarvis;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/**
 * Sign-in page; with the extra "register" it creates the account instead. Success stores the
 * session token and user and closes the page.
 */
public class LoginActivity extends AppCompatActivity {
    private Prefs prefs;
    private boolean register;
    private EditText etUser, etPass;
    private TextView tvMsg;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_login);
        prefs = new Prefs(this);
        register = getIntent().getBooleanExtra("register", false);
        etUser = findViewById(R.id.etUser);
        etPass = findViewById(R.id.etPass);
        tvMsg = findViewById(R.id.tvMsg);
        ((TextView) findViewById(R.id.tvTitle)).setText(register ? "创建你的账号" : "登录贾维斯");
        // Only the login form is prefilled; sessionUser is "" when nobody has signed in, so the
        // field then stays empty.
        if (!register) etUser.setText(prefs.sessionUser());
        Button submit = findViewById(R.id.btnSubmit);
        submit.setText(register ? "注册" : "登录");
        submit.setOnClickListener(v -> submit());
    }

    private void submit() {
        // The user name is trimmed but the password is not, so leading or trailing spaces in a
        // password are sent as typed.
        String user = etUser.getText().toString().trim(), pass = etPass.getText().toString();
        if (user.isEmpty() || pass.isEmpty()) { tvMsg.setText("用户名和密码不能为空"); return; }
        tvMsg.setText(register ? "正在注册…" : "正在登录…");
        // Built on the UI thread before the worker starts, so baseUrl is read once per submit.
        CoreClient cc = new CoreClient(this, prefs.baseUrl(), "");
        new Thread(() -> {
            try {
                JSONObject r = register ? cc.authRegister(user, pass, "") : cc.authLogin(user, pass);
                // If the reply has no username, the typed name is stored instead.
                String token = r.optString("token", ""), name = r.optString("username", user);
                // Throwing here sends a missing token down the same failure path as a network
                // error, so nothing is stored.
                if (token.isEmpty()) throw new Exception("服务器没返回 token");
                // Prefs writes and finish() are posted to the UI thread because the request runs
                // on the worker.
                runOnUiThread(() -> {
                    prefs.setSessionToken(token);
                    prefs.setSessionUser(name);
                    JarvisService.addLog("· 已登录：" + name);
                    Toast.makeText(this, "已登录：" + name, Toast.LENGTH_SHORT).show();
                    finish();
                });
            } catch (Exception e) {
                // The message is built on the worker thread; only setText is posted back.
                String msg = (register ? "注册失败：" : "登录失败：") + CoreClient.reason(e);
                runOnUiThread(() -> tvMsg.setText(msg));
            }
        }, "jarvis-login").start();
    }
}
