#!/bin/bash
# Builds the app's resources with Debian's aapt: unpacks the AARs' classes onto the class paths,
# makes com.garsavia.R and the libraries' R classes, the resource package that Robolectric loads,
# and the test config that tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
r_dir=$target/generated-sources/r
apk=$target/app.ap_
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$r_dir"

res_args=(-S src/main/res)
packages=()
for file in "$target"/aars/*.aar; do
	aar=${file%.aar}
	name=$(basename "$aar")
	if [ ! -d "$aar" ]; then
		case "$name" in
			com.github.chrisbanes.photoview.*|com.github.machinarius.*)
				java -cp "$target/jetifier/*" build/Jetify.java "$file" "$aar.jetified"
				file=$aar.jetified ;;
		esac
		unzip -qo "$file" -d "$aar"
	fi
	# Robolectric brings androidx.test AARs: their classes belong to the tests alone.
	classes_dir="$target/classes"
	[ "${name#androidx.test.}" != "$name" ] && classes_dir="$target/test-classes"
	if [ -f "$aar/classes.jar" ] && [ ! -f "$aar/.unpacked" ]; then
		unzip -qo "$aar/classes.jar" -d "$classes_dir"
		touch "$aar/.unpacked"
	fi
	[ "$classes_dir" = "$target/classes" ] || continue
	if [ -d "$aar/res" ]; then
		# aapt 10 rejects <id name="x"/> tags.
		find "$aar/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
		res_args+=(-S "$aar/res")
	fi
	package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
	# androidx.lifecycle.runtime's R$id stands in the sources, with the value it is looked up by.
	[ -n "$package" ] && [ "$package" != androidx.lifecycle.runtime ] && packages+=("$package")
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
	-M src/main/AndroidManifest.xml "${res_args[@]}" -I "$framework" \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" \
	-J "$r_dir" -F "$apk"

# com.google.android.material.R$drawable stands in the sources: drop the generated twin.
material_r="$r_dir/com/google/android/material/R.java"
python3 - "$material_r" <<'EOF'
import re, sys
path = sys.argv[1]
text = open(path).read()
text = re.sub(r'\n    public static final class drawable \{.*?\n    \}\n', '\n', text, flags=re.S)
open(path, 'w').write(text)
EOF

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(realpath "$apk")
android_custom_package=com.garsavia
EOF
